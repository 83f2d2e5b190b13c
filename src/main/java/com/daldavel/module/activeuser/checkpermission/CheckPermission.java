/*
 * Decides which runtime permissions ActiveUser still needs and turns that into localized texts for
 * a notice dialog, a toast or explainer pages. selectCheckPermissionCase reduces the grant state
 * of PERMISSIONS to a case number from 0 to 6, selectLanguageIndex picks a column of the text
 * table from the stored language, and getWardCatalog, getToastMsg and getFlipperText combine the
 * two to pick rows. The storage permission is left out of every check until
 * setEnableRequestStoragePermission is called on the shared instance, so that call has to come
 * first. requestPermission starts the agreement screen, which at its end calls back the listener
 * given to setListener.
 */
package com.daldavel.module.activeuser.checkpermission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.daldavel.module.activeuser.ActiveUserNetwork;
import com.daldavel.module.activeuser.ActiveUserProperties;
import com.daldavel.module.activeuser.useragree.AgreementUIActivity;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Used as one shared instance through getInstance. The storage flag and the listener are instance
 * fields, so a second instance would start with both reset.
 */
public class CheckPermission {
	/**
	 * Called by AgreementUIActivity when its permission round ends, whether the permissions were
	 * granted or not.
	 */
	public interface OnActiveUserCheckPermissionListener {
		void onActiveUserCheckPermissionListener();
	}
	
	// permission check request code
	public static final int CHECK_PERMISSION_REQUEST_CODE = 92295121;
	/**
	 * Request code for the return from the system settings screen;
	 * AgreementUIActivity.onActivityResult reacts only to this value.
	 */
	public static final int SETTING_ACTION_REQUEST_CODE = 923111211;

	// permission check intent action
	public static final String CHECK_PERMISSION_ACTION = "com.daldavel.module.activeuser.CHECK_PERMISSION";

	/**
	 * Order matters: selectCheckPermissionCase maps index 0 to the phone cases and index 1 to the
	 * storage cases.
	 */
	public static final String[] PERMISSIONS = {
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	private static final Logger logger = LoggerGroup.createLogger("ActiveUser");
	
	private static CheckPermission mInstance = null;
	
	
	//0: EN, 1: KO, 2: FR, 3: DE, 4: JA, 5: ZH_CN, 6: ZH_TW, 7: RU, 8: ES, 9: PT, 10: ID, 11: MS, 12: VI, 13: TH, 14: IT, 15: TR
	private static final String[][] CheckPermissionWardCatalogArray = {

			{"Request permission to access storage space and for device identification to play the game and save game data.",
			"게임 실행과 게임 정보 저장을 위해 저장공간 접근 및 기기 식별을 위한 권한을 요청합니다." ,
			"Demande de permission d'accéder à l'espace de stockage et à l'identification de l'appareil pour jouer et sauvegarder les données de jeu." ,
			"Erbitte Erlaubnis für Zugriff auf Gerätespeicher und Geräteidentifikation, um das Spiel ausführen und speichern zu können." ,
			"ゲーム実行とゲーム情報をセーブするためにストレージへのアクセスおよび機器識別の権限を要請します。" ,
			"为保证游戏的正常运行及游戏信息的正常存储，将进行访问保存空间及识别设备的权限申请。" ,
			"為了遊戲順利運行和正常儲存, 將要求可使用手機儲存空間和設備識別權限" ,
			"Запрос на доступ к памяти устройства и идентификации вида устройства с целью запуска игры и хранения данных игры." ,
			"Solicitar permiso para accesar el espacio de almacenamiento y para la identificación de aparato para jugar el juego y guardar los datos de juego." ,
			"Solicite permissão para acessar o espaço de armazenamento e para a identificação do aparelho para jogar o jogo e salvar os dados de jogo." ,
			"Meminta izin untuk mengakses ruang penyimpanan dan identifikasi perangkat untuk menjalankan game dan untuk menyimpan data game." ,
			"Meminta kebenaran untuk mengakses ruang penyimpanan dan juga pengenalan peranti untuk memainkan permainan dan untuk menyimpan data permainan." ,
			"Yêu cầu quyền truy cập vào ổ chứa dữ liệu và xác nhận thông tin thiết bị để chạy game và lưu trữ dữ liệu game." ,
			"ยื่นขออนุญาตเพื่อรับสิทธิ์ในการเข้าใช้พื้นที่เก็บข้อมูล และยืนยันอุปกรณ์ที่ใช้ในการเล่นเกมส์และบันทึกข้อมูลเกมส์" ,
			"Abbiamo bisogno del permesso di accedere allo spazio di archiviazione del gioco per le funzionalità di gioco e l'identificazione del dispositivo." ,
			"Oyun işlemleri ve cihaz tanımlaması için oyun deposuna erişim iznine ihtiyaç duymaktayız."
		},

		{"Please select \"Allow\" as it's required to access the storage space and for device idenfitication to play the game.",
		"게임 실행을 위해 저장공간 접근과 기기 식별 권한은 필수사항이므로 허용을 선택해주세요." ,
		"Sélectionne \"autoriser\" car il est nécessaire d'accéder à l'espace de stockage pour jouer." ,
		"Bitte wähle „Zulassen\", da zum Ausführen des Spiels der Zugriff auf den Gerätespeicher und die Geräteidentifikation benötigt wird." ,
		"ゲーム実行のためにストレージへのアクセスと機器識別の権限は必須となりますので\"許可\"を選択してください。" ,
		"为正常运行游戏，访问保存空间和识别设备权限为必选选项，请选择允许。" ,
		"為了遊戲順利的運行, 請務必勾選\"同意\"以接受設備識別及儲存於手機空間.",
		"Пожалуйста, выберите \"Разрешить\" для доступа к памяти устройства и запуска игры." ,
		"Favor de seleccionar \"Permitir\" ya que es necesario para accesar el espacio de almacenamiento y para identificación del aparato para jugar el juego." ,
		"Por favor, selecione \"Permitir\" pois é necessário o acesso ao espaço de armazenamento para jogar o jogo." ,
		"Harap pilih \"Izinkan\", karena diperlukan akses ke ruang penyimpanan dan identifikasi perangkat untuk menjalankan game.",
		"Sila pilih \"Benarkan\" memandangkan ia diperlukan bagi mengakses ruang penyimpanan dan juga untuk pengenalan peranti untuk memainkan permainan." ,
		"Vui lòng chọn \"Cho phép\" để truy cập vào ổ chứa dữ liệu và xác nhận thông tin thiết bị để tiến hành chạy game." ,
		"กรุณาเลือก \"อนุญาต\" ซึ่งจำเป็นต่อการ เข้าใช้งานพื้นที่เก็บข้อมูลสำหรับเล่นเกมส์ " ,
		"L'accesso allo spazio di archiviazione di gioco è necessario per le operazioni di gioco. Tocca \"Consenti\"." ,
		"Oyun deposuna erişim, oyun işlemleri için gerekli olduğundan dolayı lütfen 'İzin ver' butonunu tıkla."
		},

		{"Please give permission in the settings to run the game and try again.",
		"게임 실행을 위해 설정에서 권한 승인을 하고 다시 이용해주세요.",
		"Donne la permission dans les paramètres pour lancer le jeu et recommence.",
		"Bitte wähle „Zulassen\", da zum Ausführen des Spiels der Zugriff auf den Gerätespeicher benötigt wird.",
		"ゲーム実行のためには設定で承認を行って再度ご利用ください。" ,
		"为正常运行游戏，请在设置中进行权限设置后再使用。" ,
		"請在\"設定\"開啟權限以便遊戲順利進行.",
		"Пожалуйста, дайте разрешение в настройках, чтобы запустить игры, и повторите попытку." ,
		"Favor de dar permiso en las configuraciones para correr el juego y volver a intentar de nuevo." ,
		"Por favor, dê permissão nas configurações para rodar o jogo e tente novamente." ,
		"Harap beri izin di pengaturan untuk menjalankan game dan coba lagi.",
		"Sila berikan kebenaran dalam tetapan untuk menjalankan permainan dan cuba semula." ,
		"Vui lòng cấp quyền truy cập ở mục cài đặt để chạy game và thử lại." ,
		"กรุณายื่นขออนุญาตในการตั้งค่า เพื่อเข้าเล่นเกมส์และลองใหม่อีกครั้ง" ,
		"Riavvia il gioco dopo aver impostato i permessi." ,
		"İzin ayarlarını tamamladıktan sonra lütfen oyunu tekrar başlat."
		},

		{"Request permission for device identification to play the game and save game data.",
		"게임 실행과 게임 정보 저장을 위해 기기 식별을 위한 권한을 요청합니다.",
		"Donne la permission dans les paramètres pour jouer et sauvegarder tes données de jeu.",
		"Erbitte Erlaubnis zur Geräteidentifikation, um das Spiel ausführen und speichern zu können.",
		"ゲーム実行とゲーム情報をセーブするために機器識別の権限を要請します。" ,
		"为保证游戏的正常运行及游戏信息的正常存储，将进行识别设备的权限申请。" ,
		"將要求可使用移動設備識別的權限",
		"Запрос для идентификации вида устройства с целью запуска игры и хранения данных игры." ,
		"Solicitar permiso para la identificación de aparato para jugar el juego y guardar el dato del juego." ,
		"Solicite permissão para a identificação do aparelho para jogar o jogo e salvar dados de jogo." ,
		"Meminta izin identifikasi perangkat untuk menjalankan dan menyimpan data game.",
		"Meminta kebenaran untuk pengenalan peranti bagi memainkan permainan dan juga untuk menyimpan data permainan." ,
		"Yêu cầu quyền xác nhận thông tin thiết bị để chạy game và lưu trữ dữ liệu game." ,
		"ยื่นขออนุญาตในการยืนยันอุปกรณ์ ที่ใช้ในการเล่นเกมส์และบันทึกข้อมูลเกมส์" ,
		"Abbiamo bisogno del permesso di accedere allo spazio di archiviazione del gioco per le funzionalità di gioco e l'identificazione del dispositivo." ,
		"Oyun işlemleri ve cihaz tanımlaması için oyun deposuna erişim iznine ihtiyaç duymaktayız."
		},

		{"Some services may be unavailable because device identification has been restricted.",
		"기기 식별이 불가능하여 서비스 이용에 제한이 있을 수 있습니다.",
		"Beaucoup de services peuvent être indisponible car l'identification de l'appareil n'est pas activée.",
		"Einige Funktionen sind möglicherweise nicht verfügbar, da keine Erlaubnis zur Geräteidentifikation erteilt wurde.",
		"機器識別が不可能なためサービス利用に制限がある可能性があります。" ,
		"因无法识别设备，可能会被限制使用服务。" ,
		"若無開放設備識別權限, 將影響部份服務",
		"Некоторые услуги могут быть ограничены в виду особенностей устройства." ,
		"Algunos de los servicios no pueden estar disponibles porque la identificación del aparato no está permitido." ,
		"Alguns serviços podem estar indisponíveis porque a identificação do jogo não foi permitido.",
		"Beberapa layanan mungkin tidak tersedia karena identifikasi perangkat tidak diizinkan.",
		"Sesetengah servis mungkin tidak tersedia kerana pengenalan peranti belum dibenarkan.",
		"Một số dịch vụ sẽ không thể sử dụng do chưa được phép xác nhận thông tin thiết bị." ,
		"การให้บริการบางส่วนไม่สามารถใช้ได้ เนื่องจากยังมิได้มีการยืนยันอุปกรณ์การเล่นเกมส์"	,
		"Alcuni servizi potrebbe non essere disponibili a causa dell'impossibilità di identificare il dispositivo.",
		"Cihaz tanımlaması yetersizliğinden dolayı bazı hizmetler mevcut olmayabilir."
		},

		{"Please give permission in the settings.",
		"설정에서 권한 승인을 해주세요.",
		"Donne la permission dans les paramètres.",
		"Bitte erteile die Erlaubnis in den Einstellungen.",
		"設定で権限承認を行ってください。",
		"请在设置中进行权限允许。",
		"請在\"設定\"開啟權限",
		"Пожалуйста, дайте разрешение в настройках." ,
		"Favor de dar permiso en las configuraciones." ,
		"Por favor, dê permissão nas configurações." ,
		"Harap beri izin di pengaturan.",
		"Sila berikan kebenaran dalam tetapan.",
		"Vui lòng cấp quyền ở mục cài đặt." ,
		"กรุณาอนุญาตเข้าใช้งานใน การตั้งค่า" ,
		"Completa l'impostazione dei tuoi permessi.",
		"Lütfen onay ayarlarını tamamla."
		},
		
		{"Request permission to access storage space to play the game and to save game data.",
		"게임 실행과 게임 정보 저장을 위해 저장공간 접근을 위한 권한을 요청합니다.",
		"Demande de permission d'accéder à l'espace de stockage et à l'identification de l'appareil pour jouer au jeu et sauvegarder les données de jeu.",
		"Erbitte Erlaubnis für Zugriff auf den Gerätespeicher, um das Spiel ausführen und speichern zu können.",
		"ゲーム実行とゲーム情報をセーブするためにストレージへのアクセスを許可してください。" ,
		"为保证游戏的正常运行及游戏信息的正常存储，将进行访问保存空间的权限申请。" ,
		"將要求可使用儲存空間的權限",
		"Запрос на доступ к памяти устройства с целью запуска игры и хранения данных игры." ,
		"Solicitar permiso para accesar el espacio de almacenamiento para jugar el juego y guardar el dato del juego." ,
		"Solicite permissão para acessar o espaço de armazenamento para jogar o jogo e salvar os dados de jogo." ,
		"Meminta izin untuk mengakses ruang penyimpanan untuk menjalankan dan menyimpan data game.",
		"Meminta kebenaran untuk mengakses ruang penyimpanan untuk memainkan permainan dan juga untuk menyimpan data permainan." ,
		"Yêu cầu quyền truy cập vào ổ chứa dữ liệu để chạy game và lưu trữ dữ liệu game." ,
		"ยื่นขออนุญาตในการเข้าใช้พื้นที่เก็บข้อมูล ในการเล่นเกมส์และบันทึกข้อมูลเกมส์" ,
		"Abbiamo bisogno del permesso di accedere allo spazio di archiviazione del gioco per le funzionalità di gioco e l'identificazione del dispositivo." ,
		"Oyun işlemleri ve cihaz tanımlaması için oyun deposuna erişim iznine ihtiyaç duymaktayız."
		},

		{"Settings", "설정", "Paramètres", "Einstellungen", "設定", "设置", "設置", "Настройки", "Configuraciones", "Configuração", "Pengaturan", "Tetapan", "Cài Đặt", "ตั้งค่า", "Impostazioni", "Ayarlar"},
		{"OK", "확인", "OK", "OK", "OK", "确认", "確認", "OK", "OK", "OK", "OK", "OK", "OK", "OK", "Consenti", "İzin ver"},
		{"Request Permission", "권한 요청", "Demande de permission", "Erlaubnis anfragen", "要請許可", "权限申请", "權限申請", "Запрос на разрешение", "Solicitar Permiso", "Solicitar Permissão", "Meminta Izin", "Meminta Kebenaran", "Yêu Cầu Cấp Quyền", "ยื่นขออนุุญาต", "Richiesta permesso", "İzin talebi"},

		{"Please select \"Allow\" as it is required for device idenfitication to play the game.",
		"게임 실행을 위해 기기 식별 권한은 필수사항이므로 허용을 선택해주세요.",
		"Sélectionne \"autoriser\" car il est nécessaire d'accéder à l'identification de l'appareil pour jouer.",
		"Bitte wähle „Zulassen\", da zum Ausführen des Spiels der Zugriff auf die Geräteidentifikation benötigt wird.",
		"ゲーム実行のために機器識別の権限は必須となりますので\"許可\"を選択してください。" ,
		"为正常运行游戏，识别设备权限为必选选项，请选择允许。" ,
		"為正常運行遊戲，設備識別權限為必選選項，請選擇同意。",
		"Пожалуйста, выберите \"Разрешить\" с целью идентификации устройства для запуска игры. " ,
		"Favor de seleccionar \"Permitir\" ya que es necesario para la identificación del aparato para jugar el juego." ,
		"Por favor, selecione \"Permitir\" pois é necessária a identificação do aparelho para jogar o jogo." ,
		"Harap pilih \"Izinkan\", karena diperlukan identifikasi perangkat untuk menjalankan game.",
		"Sila pilih \"Benarkan\" memandangkan ia diperlukan bagi pengenalan peranti untuk memainkan permainan." ,
		"Vui lòng chọn \"Cho phép\" để xác nhận thông tin thiết bị trước khi chạy game." ,
		"กรุณาเลือก\"อนุญาต\" ซึ่งจำเป็นต่อการยืนยัน อุปกรณ์เล่นเกมส์ในการเข้าเล่นเกมส์" ,
		"L'accesso allo spazio di archiviazione di gioco è necessario per le operazioni di gioco. Tocca \"Consenti\"." ,
		"Oyun deposuna erişim, oyun işlemleri için gereklidir. Lütfen 'İzin ver' butonunu tıkla."
		},

		{"Please select \"Allow\" as it's required to access the storage space to play the game.",
		"게임 실행을 위해 저장공간 접근 권한은 필수사항이므로 허용을 선택해주세요.",
		"Sélectionne \"autoriser\" car il est nécessaire d'accéder à l'espace de stockage pour jouer.",
		"Bitte wähle „Zulassen\", da zum Ausführen des Spiels der Zugriff auf den Gerätespeicher benötigt wird.",
		"ゲーム実行のためにストレージへのアクセス権限は必須となりますので\"許可\"を選択してください。" ,
		"为正常运行游戏，访问保存空间为必选选项，请选择允许。" ,
		" 為了遊戲順利的運行, 請選擇\"同意\"以接受遊戲儲存於手機空間.",
		"Пожалуйста, выберите \"Разрешить\", так как это необходимо для доступа к памяти устройства и запуска игры." ,
		"Por favor, selecione \"Permitir\" já que é requerido o acesso ao espaço de armazenamento para jogar o jogo." ,
		"Por favor, selecione \"Permitir\" pois é necessário o acesso ao espaço de armazenamento para jogar o jogo." ,
		"Harap pilih \"Izinkan\", karena diperlukan akses ke ruang penyimpanan untuk menjalankan game.",
		"Sila pilih \"Benarkan\" memandangkan ia diperlukan untuk mengakses ruang penyimpanan untuk memainkan permainan." ,
		"Vui lòng chọn \"Cho phép\" để truy cập vào ổ chứa dữ liệu để tiến hành chạy game." ,
		"กรุณาเลือก \"อนุญาต\" ซึ่งจำเป็นในการเข้าใช้งานพื้นที่เก็บข้อมูลสำหรับเล่นเกมส์" ,
		"L'accesso allo spazio di archiviazione di gioco è necessario per le operazioni di gioco. Tocca \"Consenti\"." ,
		"Oyun deposuna erişim, oyun işlemleri için gerekli olduğundan dolayı lütfen 'İzin ver' butonunu tıkla."
		},
	};

	/**
	 * Package-visible with no synchronization, and it stays null until setListener is called.
	 */
	OnActiveUserCheckPermissionListener listener = null;

	/**
	 * Starts false, so isNotRequested drops WRITE_EXTERNAL_STORAGE from every check until
	 * setEnableRequestStoragePermission sets it. No method here sets it back to false.
	 */
	private boolean isRequestStoragePermission = false;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private CheckPermission() {
		logger.d("[ActiveUserCheckPermission] create");
	}

	/**
	 * Lazily creates the single shared instance. The null check sits outside the lock, so two
	 * threads that race here can each create an instance.
	 */
	public static CheckPermission getInstance() {
		if (mInstance == null) {
			synchronized (CheckPermission.class) {
				mInstance = new CheckPermission();
			}
		}
		return mInstance;
	}
	
	/**
	 * Returns 0 when every permission is granted, otherwise 1 to 6. Odd values mean the
	 * permissions can still be requested in-app, and even values mean the user must go to
	 * settings. 1/2 is for both denied, 3/4 for phone only and 5/6 for storage only. The
	 * checkSelfPermission and shouldShowRequestPermissionRationale calls need API 23.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public int selectCheckPermissionCase(Activity activity) {
		// Stays 0 when nothing is denied, and callers treat 0 as all granted.
		int selectedCase = 0;

		int deniedPerMissionCount = 0;
		boolean isRequireSetting = false;

		// Only the last denied index is kept. It is read only in the -1 branch, where exactly one
		// permission was denied, so being overwritten does no harm.
		int deniedPermissionIndex = 0;
		for(int i = 0; i < PERMISSIONS.length; i++) {
			// A skipped permission counts as granted, so while the storage flag is off the result
			// can only be 0, 3 or 4.
			if (isNotRequested(PERMISSIONS[i])) continue;
			if (activity.checkSelfPermission(PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED) {
				deniedPerMissionCount += 0;
			} else {
				// The count goes down by one per denied permission, so 0 means all granted, -1
				// means one denied and anything lower reaches the default branch. Example: both
				// denied gives -2, which yields case 1 or 2.
				deniedPerMissionCount --;
				deniedPermissionIndex = i;
				// once any denied permission needs the settings screen, it stays required
				if (!activity.shouldShowRequestPermissionRationale(PERMISSIONS[i])) {
					// shouldShowRequestPermissionRationale returns false both before the first
					// request and after the user has refused for good, so a permission that was
					// never asked for also sets this flag.
					isRequireSetting = true;
					logger.d("[ActiveUserCheckPermission] selectCheckPermissionCase - isRequireSetting: "+ PERMISSIONS[i]);
				}
			}
		}

		switch (deniedPerMissionCount) {
			case 0:
				break;
			case -1:
				// Exactly one permission is denied, so its position in PERMISSIONS picks the
				// dialog: 0 (phone state) gives 3/4 and 1 (storage) gives 5/6. The default branch
				// cannot be reached while PERMISSIONS has two entries.
				switch(deniedPermissionIndex) {
					case 0:
						selectedCase = isRequireSetting ? 4 : 3;	// case: phone
						break;
					case 1:
						selectedCase = isRequireSetting ? 6 : 5;	// case: storage
						break;
					default:
						selectedCase = isRequireSetting ? 2 : 1;
				}
				break;
			default:
				// Reached with two denials. If either permission needs settings, the result is 2
				// rather than 1.
				selectedCase = isRequireSetting ? 2 : 1;
		}
		logger.d("[ActiveUserCheckPermission] selectCheckPermissionCase : "+ selectedCase);
		// Example: phone state denied and never asked for, storage skipped. The count is -1, the
		// index is 0 and isRequireSetting is true, so 4 is returned. If the phone state is granted
		// and storage is enabled but denied with a rationale available, the result is 5.
		return selectedCase;
	}

	/**
	 * Maps the stored language code to a column of the catalog array, and unknown, null or empty
	 * codes map to 0 (English). Comparison is lower-cased with Locale.US, so the device locale
	 * does not change the matching.
	 */
	private int selectLanguageIndex(Context context) {
		//EN, KO, FR, DE, JA, ZH(CN), ZH(TW), RU, ES, PT, ID, MS, VI, TH, IT, TR
		int index = 0;

		// Language and country both come from the module's shared data, and either may be null.
		String langStr = ModuleManager.getDatas(context).getLanguage();
		String countryStr = ModuleManager.getDatas(context).getCountry();
		String twCode = "tw";
		String srcLangStr = (langStr != null) ? langStr.toLowerCase(Locale.US) : "";
		String srcCountryStr = (countryStr != null) ? countryStr.toLowerCase(Locale.US) : "";

		// Only the bare language code is compared, so a value such as "en_US" or "zh-TW" matches
		// no branch and falls back to index 0. Example: "PT" lowercases to "pt" and gives 9; "zh"
		// with country "TW" gives 6, and with "HK" it gives 5.
		if (TextUtils.equals(srcLangStr, "en")) {
			index = 0;
		} else if (TextUtils.equals(srcLangStr, "ko")) {
			index = 1;
		} else if (TextUtils.equals(srcLangStr, "fr")) {
			index = 2;
		} else if (TextUtils.equals(srcLangStr, "de")) {
			index = 3;
		} else if (TextUtils.equals(srcLangStr, "ja")) {
			index = 4;
		} else if (TextUtils.equals(srcLangStr, "zh")) {
			// Chinese uses the second table column only when the country is "tw", and every other
			// country gets the first Chinese column.
			index = TextUtils.equals(srcCountryStr, twCode) ? 6 : 5;
		} else if (TextUtils.equals(srcLangStr, "ru")) {
			index = 7;
		} else if (TextUtils.equals(srcLangStr, "es")) {
			index = 8;
		} else if (TextUtils.equals(srcLangStr, "pt")) {
			index = 9;
		} else if (TextUtils.equals(srcLangStr, "id")) {
			index = 10;
		} else if (TextUtils.equals(srcLangStr, "ms")) {
			index = 11;
		} else if (TextUtils.equals(srcLangStr, "vi")) {
			index = 12;
		} else if (TextUtils.equals(srcLangStr, "th")) {
			index = 13;
		} else if (TextUtils.equals(srcLangStr, "it")) {
			index = 14;
		} else if (TextUtils.equals(srcLangStr, "tr")) {
			index = 15;
		}
		logger.d("[ActiveUserCheckPermission] selectLanguageIndex : "+ index);
		return index;
	}

	/**
	 * Returns the entries of PERMISSIONS not yet granted, in PERMISSIONS order. The array is empty
	 * when all are granted. checkSelfPermission needs API 23.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public String[] getDeniedPermissionList(Context context) {
		logger.d("[ActiveUserCheckPermission] checkPermission");

		// Keeps PERMISSIONS order, and AgreementUIActivity passes the result straight to
		// requestPermissions.
		List<String> deniedPermissionList = new ArrayList<>();
		for(String permission : PERMISSIONS) {
			// The same skip as in selectCheckPermissionCase, so this list always matches what that
			// method counts as denied.
			if (isNotRequested(permission)) continue;
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				logger.d("[ActiveUserCheckPermission] "+ permission +" permission denied.");
				deniedPermissionList.add(permission);
			} else {
				logger.d("[ActiveUserCheckPermission] "+ permission +" permission granted.");
			}
		}

		// A fresh array is returned on every call, so callers may keep or change it.
		return deniedPermissionList.toArray(new String[deniedPermissionList.size()]);
	}

	/** The storage permission is asked for only once a caller has enabled it. */
	public void setEnableRequestStoragePermission() {
		// Must be called before selectCheckPermissionCase, getDeniedPermissionList or the text
		// lookups for storage to be counted. Results already returned are not recomputed.
		isRequestStoragePermission = true;
	}

	private boolean isNotRequested(String permission) {
		// True only for WRITE_EXTERNAL_STORAGE while the flag is off, so every other permission is
		// always checked.
		return !isRequestStoragePermission && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
	}

	/** Whether the permission flow has run once; ActiveUserProperties.loadProperties reads it in. */
	public boolean isChecked() {
		// Compares against the literal "true", so a missing key, or state that has not been loaded
		// yet, reads as false.
		return "true".equals(ActiveUserProperties.getProperty(ActiveUserProperties.PERMISSION_CHECKED));
	}

	public void checked(Activity activity) {
		// Writes the state file at once through ActiveUserProperties.setProperty, so the flag
		// survives a restart once loadProperties reads it back.
		ActiveUserProperties.setProperty(activity, ActiveUserProperties.PERMISSION_CHECKED, "true");
	}

	/** The explainer pages' texts: the phone page, the storage page and the button that ends them. */
	public String[] getFlipperText(Activity activity) {
		int languageIndex = selectLanguageIndex(activity);
		// Rows 3, 6 and 8 are read directly, without the fallback to English for empty entries
		// that the other lookups use. Every column of these rows is filled, so the language index
		// alone picks the texts.
		return new String[] {CheckPermissionWardCatalogArray[3][languageIndex], CheckPermissionWardCatalogArray[6][languageIndex], CheckPermissionWardCatalogArray[8][languageIndex]};
	}

	/**
	 * May return null when no listener was set, so callers have to check, as
	 * AgreementUIActivity.done does.
	 */
	public OnActiveUserCheckPermissionListener getListener() {
		return listener;
	}

	public String getToastMsg(Activity activity) {
		String toastMsg;
		// The language index is read first, and selectCheckPermissionCase runs its own permission
		// checks here, so the toast reflects the grant state at call time.
		int languageIndex = selectLanguageIndex(activity);
		// Case 0 (all granted) also falls into the default branch, so a message is always
		// returned.
		switch (selectCheckPermissionCase(activity)) {
			case 1:
			case 2:
			default:
				// Empty entries fall back to the English column (index 0). A missing column would
				// throw instead of falling back.
				toastMsg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[0][languageIndex]) ? CheckPermissionWardCatalogArray[0][languageIndex] : CheckPermissionWardCatalogArray[0][0];
				break;
			// Phone-only cases show the device-identification request row, whether or not settings
			// are needed.
			case 3:
			case 4:
				toastMsg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[3][languageIndex]) ? CheckPermissionWardCatalogArray[3][languageIndex] : CheckPermissionWardCatalogArray[3][0];
				break;
			// Storage-only cases show the storage request row, again whether or not settings are
			// needed.
			case 5:
			case 6:
				toastMsg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[6][languageIndex]) ? CheckPermissionWardCatalogArray[6][languageIndex] : CheckPermissionWardCatalogArray[6][0];
				break;
		}
		logger.d("[ActiveUserCheckPermission] getToastMsg : "+ toastMsg);
		return toastMsg;
	}
	
	/**
	 * Builds the notice dialog data for the current permission state. notice_show is 0 and nothing
	 * else is set when all permissions are granted. Otherwise the title, button, action and
	 * message are all picked from the same case value and language column.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public ActiveUserNetwork.ReceivedConfigurationData getWardCatalog(Activity activity) {
		logger.d("[ActiveUserCheckPermission] getWardCatalog");
		// A new data object is built on each call. The fields not set here keep what the
		// constructor gives them, and notice_url is written only on the settings branch.
		ActiveUserNetwork.ReceivedConfigurationData data = new ActiveUserNetwork.ReceivedConfigurationData();

		int selectedCheckPermissionCase = selectCheckPermissionCase(activity);
		int selectedLanguageIndex = selectLanguageIndex(activity);
		// Case and language are each computed once here, so every field of one notice agrees, even
		// though the permission state can change between later calls.
		if(selectedCheckPermissionCase == 0) {
			logger.d("[ActiveUserCheckPermission] getWardCatalog - all permission granted");
			data.notice_show = 0;
		} else {
			data.notice_show = 1;
			// Every shown notice takes its title from the "Request Permission" row, whatever the
			// case.
			data.notice_title = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[9][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[9][selectedLanguageIndex] : CheckPermissionWardCatalogArray[9][0];
			// Even case values are the ones that need settings, so this branch sends the user to
			// the app's settings page. The URL has the form "package:<appID>", and it stays null
			// when no app ID is known.
			if (selectedCheckPermissionCase % 2 == 0) {
				// The value 11 goes together with the notice_url set next; the other branch uses 3
				// and sets no URL.
				data.notice_action = 11;
				data.notice_url = (ModuleManager.getDatas(activity).getAppID() != null) ? "package:"+ ModuleManager.getDatas(activity).getAppID() : null;
				data.notice_button = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[7][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[7][selectedLanguageIndex] : CheckPermissionWardCatalogArray[7][0];
			} else {
				// Odd case values can still use the runtime prompt, so the button label comes from
				// the "Request Permission" row instead of "Settings".
				data.notice_action = 3;
				data.notice_button = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[8][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[8][selectedLanguageIndex] : CheckPermissionWardCatalogArray[8][0];
			}

			String msg;
			switch (selectedCheckPermissionCase) {
				case 1:
					// Example: both permissions denied with rationales available gives case 1 and
					// the combined "select Allow" row for storage and device identification.
					msg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[1][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[1][selectedLanguageIndex] : CheckPermissionWardCatalogArray[1][0];
					break;
				// Every settings-required case shares one message, whichever permission is
				// missing.
				case 2:
				case 4:
				case 6:
					msg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[2][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[2][selectedLanguageIndex] : CheckPermissionWardCatalogArray[2][0];
					break;
				case 3:
					// Case 3 uses the phone-only "select Allow" row, and case 5 below uses the
					// storage-only one.
					msg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[10][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[10][selectedLanguageIndex] : CheckPermissionWardCatalogArray[10][0];
					break;
				case 5:
					msg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[11][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[11][selectedLanguageIndex] : CheckPermissionWardCatalogArray[11][0];
					break;
				default:
					// selectCheckPermissionCase only returns 1 to 6 here, and all of them are
					// handled above, so this branch is only a fallback to the combined request
					// row.
					msg = !TextUtils.isEmpty(CheckPermissionWardCatalogArray[0][selectedLanguageIndex]) ? CheckPermissionWardCatalogArray[0][selectedLanguageIndex] : CheckPermissionWardCatalogArray[0][0];
					break;
			}

			data.notice_message = msg;
		}

		return data;
	}
	
	/**
	 * The agreement screen is started from the UI thread, whatever thread this is called on. The
	 * action string lets that screen run its permission-check flow.
	 */
	public void requestPermission(final Activity activity) {
		logger.d("[ActiveUserCheckPermission] requestPermission.");
		// runOnUiThread runs the block at once when already on the UI thread and otherwise posts
		// it.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(activity, AgreementUIActivity.class);
				// AgreementUIActivity finishes at once for any other action, so without this line
				// the screen would close before showing anything.
				intent.setAction(CHECK_PERMISSION_ACTION);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Replaces any earlier listener, and passing null clears it.
	 */
	public void setListener(OnActiveUserCheckPermissionListener listener) {
		logger.d("[ActiveUserCheckPermission] setParam");
		// The listener is held by the shared instance, so it is called at the end of every later
		// round until it is replaced.
		this.listener = listener;
	}
}
