/*
 * Supplies the user-facing text for a game's back button, permission dialogs and web error page in
 * one of sixteen languages, chosen once from the device's default locale. getCountryCode turns the
 * locale into an index from 0 to 15, which is stored in a static field when the class loads. Every
 * getter reads that index from a sixteen-entry table and falls back to the English entry at index
 * 0 when the table's length differs from the language count. Most tables are static constants. The
 * three permission messages that embed the app name are instance fields, built when getInstance
 * first creates the single instance, so the first argument to getInstance fixes the name those
 * messages contain.
 */
package com.daldavel.peppermint.util;

import java.util.Locale;

/**
 * Table entries follow the index order in the comment above the tables: 0 English, 1 Korean, 2
 * Simplified Chinese, 3 Traditional Chinese, 4 Japanese, and so on up to 15 Turkish. Adding a
 * language means adding an entry at the same index in every table, a branch in getCountryCode and
 * a change to the count.
 */
public class PeppermintLanguageResource {

	/**
	 * Number of entries each getter expects in a table. It equals the number of indices
	 * getCountryCode can return (0 to 15), which keeps indexing with _countryCode within bounds
	 * for any table of this length.
	 */
	private static final int LANGUGAE_COUNT = 16;
	/**
	 * Computed once, during class initialization, so changing the locale while the process runs
	 * does not change the language the getters return.
	 */
	private static final int _countryCode = getCountryCode();
	/**
	 * Single shared instance created by getInstance; only the tables that embed the app name live
	 * on it.
	 */
	private static PeppermintLanguageResource mInstance = null;
	/**
	 * App name captured by the first getInstance call and read by the instance field initializers
	 * while the constructor runs.
	 */
	private static String appName;
	
	/**
	 * Maps the default locale's language code, compared without regard to case, to a table index.
	 * Any language not listed falls through every branch and keeps code 0, English. For example,
	 * fr-FR gives 6, it-IT gives 14 and nl-NL gives 0.
	 */
	private static final int getCountryCode() {
		int code = 0;
		String language = Locale.getDefault().getLanguage();
		PeppermintLog.i("getCountryCode getLanguage : " + language);
		String country = Locale.getDefault().getCountry();
		PeppermintLog.i("getCountryCode getCountry : " + country);

		// A null language is treated as English, so the equalsIgnoreCase calls below always have a
		// non-null receiver.
		if (language == null) {
			language = "en";
		}
		
		// English needs no assignment because code already starts at 0.
		if (language.equalsIgnoreCase("en")) { // English
		} else if (language.equalsIgnoreCase("ko")) { // Korean
			code = 1;
		} else if (language.equalsIgnoreCase("zh")) {
			// Chinese is the only language split by country. TW, HK or MO select Traditional (3),
			// while zh-CN or any other country selects Simplified (2).
			if (country.equalsIgnoreCase("tw") || country.equalsIgnoreCase("hk") || country.equalsIgnoreCase("mo")) {
				code = 3; // ChineseTraditional
			}
			else {
				code = 2; // ChineseSimplified
			}
		} else if (language.equalsIgnoreCase("ja")) { // Japanese
			code = 4;
		} else if (language.equalsIgnoreCase("ru")) {// Russian
        	code = 5;
        } else if (language.equalsIgnoreCase("fr")) { // French
        	code = 6;
        } else if (language.equalsIgnoreCase("de")) { // German
        	code = 7;
        } else if (language.equalsIgnoreCase("es")) { // Spanish
        	code = 8;
        } else if (language.equalsIgnoreCase("pt")) { // Portuguese
        	code = 9;
        } else if (language.equalsIgnoreCase("in") || language.equalsIgnoreCase("id")) { // Indonesian
        	code = 10;
		} else if (language.equalsIgnoreCase("ms")) { // Malay
			code = 11;
		} else if (language.equalsIgnoreCase("th")) { // Thai
			code = 12;
		} else if (language.equalsIgnoreCase("vi")) { // Vietnam
			code = 13;
		} else if (language.equalsIgnoreCase("it")) { // Italian
			code = 14;
		} else if (language.equalsIgnoreCase("tr")) { // Turkish
			code = 15;
		}
		// The result always lies in 0 to 15, matching LANGUGAE_COUNT.
		return code;
	}
	
	/**
	 * Returns the shared instance and creates it on the first call. The app name is assigned
	 * before the constructor runs because the instance's table initializers read appName. Later
	 * calls return the existing instance and ignore app_name, so getInstance("Foo") followed by
	 * getRequestPhoneText("Bar") yields text that names Foo.
	 */
	public static PeppermintLanguageResource getInstance(String app_name){
		if(mInstance == null){
			synchronized (PeppermintLanguageResource.class) {
				appName = app_name;
				mInstance = new PeppermintLanguageResource();
			}
		}
		return mInstance;
	}
	
	// English, Korean, Chinese Simplified, Chinese Traditional, Japanese, Russian, French, German, Spanish, Portuguese, Indonesian, Malay, Thai, Vietnamese, Italian, Turkish
	
	// "Back to Game"
	private static final String[] BACK_TO_GAME_TEXT = { "Back to Game", "Back to Game", "返回游戏", "返回遊戲",
			"ゲームへ戻る", "Назад к игре", "Retour au jeu", "Zurück zum Spiel", "Back to Game", "Back to Game", "Back to Game", "Back to Game", "Back to Game", "Back to Game", "Torna al gioco", "Oyuna geri dön" };
	/**
	 * Returns the back-to-game label for the detected language. Like every getter here, a table
	 * whose length differs from LANGUGAE_COUNT returns its English entry rather than indexing past
	 * its end.
	 */
	public static String getBacktoGameText() {
		if (BACK_TO_GAME_TEXT.length != LANGUGAE_COUNT) {
			return BACK_TO_GAME_TEXT[0];
		} else {
			return BACK_TO_GAME_TEXT[_countryCode];
		}
	}
	
	
	// "OK"
	private static final String[] PERMISSION_OK_TEXT = { "OK", "확인", "确认", "確認",
			"OK", "OK", "OK", "OK", "OK", "OK","OK", "OK", "OK","OK","Consenti","İzin ver"};
	/**
	 * OK label for permission dialogs. When Korean is detected (code 1), it returns entry 1 of the
	 * table; a table of length 15 would return "OK" for every language.
	 */
	public static String getPermissionOkText() {
		if (PERMISSION_OK_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_OK_TEXT[0];
		} else {
			return PERMISSION_OK_TEXT[_countryCode];
		}
	}
	
	// "Settings"
	private static final String[] PERMISSION_SETTINGS_TEXT = { "Settings", "설정", "设置", "設置",
			"設定", "Настройки", "Paramètres", "Einstellungen", "Configuraciones", "Configuração", "Pengaturan", "Tetapan", "ตั้งค่า", "Cài Đặt", "Impostazioni", "Ayarlar" };
	/**
	 * Settings-button label, resolved with the same length check and index.
	 */
	public static String getPermissionSettingsText() {
		if (PERMISSION_SETTINGS_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_SETTINGS_TEXT[0];
		} else {
			return PERMISSION_SETTINGS_TEXT[_countryCode];
		}
	}
	
	// "Request permission to access the address book to update the Friend List."
	private static final String[] PERMISSION_GET_ADDRESS_TEXT = {"Request permission to access the address book to update the Friend List.", 
		"친구 목록 업데이트를 위해 주소록 접근 권한을 요청합니다.",
		"为更新好友目录，将进行访问通讯录的权限申请。",
		"為了新增好友目錄, 請允許存取通訊錄",
		"友達リストをアップデートするために電話帳へのアクセスを要請します。", 
		"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей. ", 
		"Demande de permission d'accéder au carnet d'adresses pour mettre à jour la liste d'amis.", 
		"Erbitte Zugriff auf Kontakte, um die Freundesliste aktualisieren zu können.", 
		"Solicitar permiso para accesar el libro de direcciones para actualizar la Lista de Amigos.", 
		"Solicite permissão para acessar o livro de endereço para atualizar a Lista de AMigos.", 
		"Meminta izin untuk mengakses daftar kontak untuk update Daftar Teman.", 
		"Meminta kebenaran untuk mengakses kenalan untuk mengemaskini Senarai Kawan.",
		"ยื่นขออนุญาตในการเข้าใช้ สมุดรายชื่อเพื่ออัพเดตรายชื่อเพื่อน","Yêu cầu quyền truy cập vào danh bạ để tiến hành cập nhật Danh Sách Bạn Bè.",
		"Abbiamo bisogno del permesso di accedere ai contatti per aggiornare la lista dei tuoi amici.",
		"Arkadaş listesini güncellemek için adres defterine erişim onayına ihtiyacımız var."};
	
	
	/**
	 * Message explaining the address book request, chosen by _countryCode under the same fallback
	 * rule.
	 */
	public static String getPermissionAddressText() {
		if (PERMISSION_GET_ADDRESS_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_GET_ADDRESS_TEXT[0];
		} else {
			return PERMISSION_GET_ADDRESS_TEXT[_countryCode];
		}	
	}
	
	// "Please select "Allow" to update the Friend List."
	private static final String[] PERMISSION_REMIND_ADDRESS_TEXT = {"Please select \"Allow\" to update the Friend List.", 
		"친구 목록을 업데이트 하려면 허용을 선택해주세요.", 
		"若要更新好友目录，请选择允许。",
		"如果要新增好友, 請選擇\"同意\"",
		"友達リストをアップデートするために\"許可\"を選択してください。", 
		"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей. ", 
		"Selectionne \"j'accepte\" pour mettre à jour la liste d'amis.", 
		"Bitte wähle „Zulassen\", um deine Freundesliste zu aktualisieren.",
		"Favor de seleccionar \"Permitir\" para actualizar su Lista de Amigos.",
		"Por favor, selecione \"Permitir\" para atualizar a Lista de Amigos.",
		"Harap pilih \"Izinkan\" untuk update Daftar Teman", 
		"Sila pilih \"Benarkan\" untuk mengemaskini Senarai Kawan.",
		"กรุณาเลือก \"อนุญาต\" เพื่ออัพเดตรายชื่อเพื่อน",
		"Vui lòng chọn \"Cho phép\" để cập nhật Danh Sách Bạn Bè.",
		"Tocca \"Consenti\" per aggiornare la tua lista amici.",
		"Lütfen 'İzin ver' butonuna basarak arkadaş listeni güncelle."};
	/**
	 * Reminder asking the user to choose Allow so the friend list can update, with the same
	 * fallback to index 0.
	 */
	public static String getPermissionRemindAddressText() {
		if (PERMISSION_REMIND_ADDRESS_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_REMIND_ADDRESS_TEXT[0];
		} else {
			return PERMISSION_REMIND_ADDRESS_TEXT[_countryCode];
		}
	}
	
	// "Request Permission"
	private static final String[] PERMISSION_REQUEST_TEXT = {"Request Permission", 
		"권한 요청",
		"权限申请",
		"權限申請",
		"要請許可", 
		"Запрос на разрешение", 
		"Demande de permission", 
		"Erlaubnis anfragen",
		"Solicitar Permiso",
		"Solicitar Permissão",
		"Meminta Izin", 
		"Meminta Kebenaran", 
		"\u0e22\u0e37\u0e48\u0e19\u0e02\u0e2d\u0e2d\u0e19\u0e38\u0e38\u0e0d\u0e32\u0e15","Yêu Cầu Cấp Quyền",
		"Richiesta permesso",
		"İzin talebi"};
	/**
	 * Title for a permission request dialog, read from a sixteen-entry table by the detected
	 * index.
	 */
	public static String getPermissionRquestText() {
		if (PERMISSION_REQUEST_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_REQUEST_TEXT[0];
		} else {
			return PERMISSION_REQUEST_TEXT[_countryCode];
		}
	}
	
	// "Please give permission in the settings."
	private static final String[] PERMISSION_REQUEST_ALLOW_TEXT = {"Please give permission in the settings.", 
		"설정에서 권한 승인을 해주세요.",
		"请在设置中进行权限允许。",
		"請在\"設定\"開啟權限以便遊戲順利進行.",
		"設定で権限承認を行ってください。", 
		"Пожалуйста, дайте разрешение в найстройках.", 
		"Donne la permission dans les paramètres.", 
		"Bitte erteile die Erlaubnis in den Einstellungen.",
		"Favor de dar permiso en las configuraciones.",
		"Por favor, dê permissão nas configurações.",
		"Harap beri izin di pengaturan.", 
		"Sila berikan kebenaran dalam tetapan.",
		"กรุณาอนุญาตเข้าใช้งานใน การตั้งค่า","Vui lòng cấp quyền ở mục cài đặt",
		"Completa l'impostazione dei tuoi permessi.",
		"Lütfen onay ayarlarını tamamla."};
	/**
	 * Text directing the user to grant the permission in settings, resolved like the other static
	 * getters.
	 */
	public static String getPermissionRquestAllowText() {
		if (PERMISSION_REQUEST_ALLOW_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_REQUEST_ALLOW_TEXT[0];
		} else {
			return PERMISSION_REQUEST_ALLOW_TEXT[_countryCode];
		}	
	}
	
	/**
	 *  WebView
	 */
	
	// "Failed to load the page."
	private static final String[] WEBVIEW_ERRORPAGE_FAILPAGE_TEXT = {"Failed to load the page.", 
		"페이지를 표시할 수 없습니다.",
		"无法显示页面",
		"頁面無法顯示",
		"ページを表示できません。", 
		"Не удалось запустить страницу.", 
		"Erreur de chargement de la page.", 
		"Fehler beim Laden der Seite.",
		"Error al cargar la página.",
		"Erro ao carregar a página.",
		"Gagal memuat halaman.", 
		"Gagal untuk memuatkan halaman.",
		"ไม่สามารถโหลดหน้านี้ได้","Tải trang thất bại.",
		"Non è possibile visualizzare la pagina.",
		"Sayfa görüntülünemiyor."};
	/**
	 * Heading shown on the web view error page when a page fails to load.
	 */
	public static String getErrorPageFailPageText() {
		if (WEBVIEW_ERRORPAGE_FAILPAGE_TEXT.length != LANGUGAE_COUNT) {
			return WEBVIEW_ERRORPAGE_FAILPAGE_TEXT[0];
		} else {
			return WEBVIEW_ERRORPAGE_FAILPAGE_TEXT[_countryCode];
		}
	}
	
	// "Please try again later."
	private static final String[] WEBVIEW_ERRORPAGE_PLEASERETRY_TEXT = {"Please try again later.", 
		"잠시 후 다시 시도해주세요.",
		"请稍后再试",
		"請稍後再次嘗試",
		"暫くして再度お試しください。", 
		"Пожалуйста, повторите попытку позже. ", 
		"Réessaie plus tard.", 
		"Bitte versuche es später erneut.",
		"Por favor inténtelo de nuevo más tarde.",
		"Por favor tente novamente depois.",
		"Harap coba lagi nanti.", 
		"Sila cuba semula kemudian.",
		"กรุณาลองใหม่ภายหลัง","Vui lòng thử lại sau.",
		"Riprova più tardi.",
		"Lütfen sonra tekrar dene."};
	/**
	 * Try-again-later line for the same error page.
	 */
	public static String getErrorPagePleaseRetryText() {
		if (WEBVIEW_ERRORPAGE_PLEASERETRY_TEXT.length != LANGUGAE_COUNT) {
			return WEBVIEW_ERRORPAGE_PLEASERETRY_TEXT[0];
		} else {
			return WEBVIEW_ERRORPAGE_PLEASERETRY_TEXT[_countryCode];
		}
	}
	
	// "Retry"
	private static final String[] WEBVIEW_ERRORPAGE_RETRY_TEXT = {"Retry", 
		"재시도",
		"再试一次",
		"再試一次",
		"リトライ", 
		"Заново", 
		"Réessayer", 
		"Wiederholen",
		"Reintentar",
		"Tentar Novamente",
		"Coba Lagi", 
		"Cuba Lagi",
		"ลองใหม่","Thử lại",
		"Riprova",
		"Tekrarla"};
	/**
	 * Retry button label for the error page.
	 */
	public static String getErrorPageRetryText() {
		if (WEBVIEW_ERRORPAGE_RETRY_TEXT.length != LANGUGAE_COUNT) {
			return WEBVIEW_ERRORPAGE_RETRY_TEXT[0];
		} else {
			return WEBVIEW_ERRORPAGE_RETRY_TEXT[_countryCode];
		}
	}
	
	/**
	 * Phone Manager.
	 */
	
	// "Allow access to the phone to connect it with [게임명]."
	private String[] PERMISSION_REQUEST_PHONE_TEXT = {"Allow access to the phone to connect it with "+appName+".", 
		"주소록 연동을 위해 "+appName+"의 전화 권한을 허용해주세요.",
		"为同步通讯录，请允许"+appName+"的电话访问权限。",
		"為同步通訊錄，請允許"+appName+"的電話讀取權限。",
		"電話帳の連動のため"+appName+"の電話へのアクセスを許可します。", 
		"Подтвердите доступ к Вашему устройству для соединения с "+appName+".", 
		"Permettre l'accès au téléphone pour se connecter à "+appName+".", 
		"Zugriff auf das Gerät erlauben, um dieses mit "+appName+" zu verbinden.",
		"Permitir acceso al teléfono para conectarlo al "+appName+".",
		"Permitir acesso ao telefone para conectar com "+appName+".",
		"Izinkan akses ke perangkat untuk menyambungkan dengan "+appName+".", 
		"Benarkan akses kepada\u00a0telefon untuk menyambungkannya kepada "+appName+".",
		"อนุญาตให้เข้าถึง โทรศัพท์ เพื่อเชื่อมต่อกับ "+appName+".","Cho phe\u0301p truy c\u00e2\u0323p \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+".",
		"Dai l'accesso alla funzione Telefono per sincronizzare i contatti. "+appName,
		"Adres defteri senkronu için lütfen telefon özelliğine erişim izni ver. "+appName};
	
	/**
	 * Goes through getInstance because the phone-permission table is an instance field that holds
	 * the app name. The argument only matters if this is the first call that creates the instance;
	 * otherwise the earlier name is used.
	 */
	public static String getRequestPhoneText(String app_name) {
		PeppermintLanguageResource instance = PeppermintLanguageResource.getInstance(app_name);
		// The length check and index work as in the static getters, but on the instance's table.
		if (instance.PERMISSION_REQUEST_PHONE_TEXT.length != LANGUGAE_COUNT) {
			return instance.PERMISSION_REQUEST_PHONE_TEXT[0];
		} else {
			return instance.PERMISSION_REQUEST_PHONE_TEXT[_countryCode];
		}	
	}
	
	// "Allow access to the address book to connect it with [게임명] ."
	private String[] PERMISSION_REQUEST_CONTACTS_TEXT = {"Allow access to the address book to connect it with "+appName+" .", 
		"주소록 연동을 위해 "+appName+"의 주소록 권한을 허용해주세요.",
		"为同步通讯录，请允许"+appName+"的通讯录访问权限。",
		"為同步通訊錄，請允許"+appName+"的通訊錄讀取權限。",
		"電話帳の連動のため"+appName+"の電話帳へのアクセスを許可します。", 
		"Подтвердите доступ к Вашим контактам для соединения с "+appName+" .", 
		"Permettre l'accès au carnet d'adresse pour se connecter à "+appName+" .", 
		"Zugriff auf die Kontaktliste erlauben, um diese mit "+appName+" zu verbinden.",
		"Permitir acceso al libro de contactos para conectarlo con "+appName+" .",
		"Permitir acesso ao livro de endereços para conectar com "+appName+" .",
		"Izinkan akses ke Kontak untuk menyambungkan dengan "+appName+" .", 
		"Benarkan akses kepada kenalan untuk menyambungkannya kepada "+appName+" .", 
		"อนุญาตให้เข้าถึง สมุดรายชื่อ เพื่อเชื่อมต่อกับ "+appName+" .","Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+" .",
        "Dai l'accesso ai contatti per sincronizzare i contatti. "+appName,
        "Adres defteri senkronu için lütfen adres defterine erişim izni ver. "+appName};
	
	
	/**
	 * Contacts-permission counterpart of getRequestPhoneText, with the same first-call rule for
	 * the app name.
	 */
	public static String getRequestContactsText(String app_name) {
		PeppermintLanguageResource instance = PeppermintLanguageResource.getInstance(app_name);
		if (instance.PERMISSION_REQUEST_CONTACTS_TEXT.length != LANGUGAE_COUNT) {
			return instance.PERMISSION_REQUEST_CONTACTS_TEXT[0];
		} else {
			return instance.PERMISSION_REQUEST_CONTACTS_TEXT[_countryCode];
		}	
	}
	
	// "Allow access to the address book and phone to connect it with [게임명]."
	private String[] PERMISSION_REQUEST_PHONE_CONTACTS_TEXT = {"Allow access to the address book and phone to connect it with "+appName+".", 
		"주소록 연동을 위해 "+appName+"의 전화, 주소록 권한을 허용해주세요.",
		"为同步通讯录，请允许"+appName+"的电话、通讯录访问权限。",
		"為同步通訊錄，請允許"+appName+"的電話、通訊錄讀取權限。",
		"電話帳の連動のため"+appName+"の電話と電話帳へのアクセスを許可します。", 
		"Подтвердите доступ к Вашим контактам и устройству для соединения с "+appName+".", 
		"Permettre l'accès au carnet d'adresse et au téléphone pour se connecter à "+appName+".", 
		"Zugriff auf die Kontaktliste und das Gerät erlauben, um diese mit "+appName+" zu verbinden.",
		"Permitir acceso al libro de contactos y el teléfono para conectarlo al "+appName+".",
		"Permitir acesso ao livro de endereços e telefone para conectar com "+appName+".",
		"Izinkan akses ke Kontak dan perangkat untuk menyambunkan dengan "+appName+".", 
		"Benarkan akses kepada kenalan dan telefon\u00a0untuk menyambungkannya kepada "+appName+".", 
		"อนุญาตให้เข้าถึง สมุดรายชื่อและโทรศัพท์ เพื่อเชื่อมต่อกับ "+appName+".","Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 va\u0300 \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+".",
		"Dai l'accesso al Telefono e ai contatti per sincronizzare i contatti. "+appName,
		"Adres defteri senkronu için lütfen telefon özelliği ve adres defterine erişim izni ver. "+appName};

	
	/**
	 * Combined phone and contacts message, resolved through the shared instance. As in the other
	 * two app-name tables, the Italian and Turkish entries append the name after the sentence
	 * instead of placing it inside.
	 */
	public static String getRequestPhoneNContactsText(String app_name) {
		PeppermintLanguageResource instance = PeppermintLanguageResource.getInstance(app_name);
		if (instance.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT.length != LANGUGAE_COUNT) {
			return instance.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[0];
		} else {
			return instance.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[_countryCode];
		}	
	}
}
