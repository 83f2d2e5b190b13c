/*
 * Each IapDevice first wipes the module's static state through newProcess, then builds a
 * GameActivity and takes HiveIAP.getInstance from it, so no test sees another test's singletons.
 * The helper methods wrap the module's listener-style calls. Each keeps the listener's answer in
 * an AtomicReference, runs await until that reference is non-null, and returns it. await passes
 * the activities list to GameStart.waitOpening. awaitActivity looks only at entries added after it
 * is called, so an activity from an earlier step is not returned again.
 */
package com.daldavel.module.hiveiap;

import android.app.Activity;

import com.android.vending.PlayBillingService;
import com.daldavel.module.GameStart;
import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.helper.HiveImageLoader;
import com.daldavel.module.hiveiap.lebi.LebiStore;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.garratix.yxzg.GameActivity;
import com.skplanet.dodo.IapPlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The device around the IAP module in its tests: a new process's module (HiveIAP as
 * C2SModuleHiveIAP gets it, on the game activity) in a country, the stores' consoles, the
 * signed-in user, and a main looper that also opens the activities that the module starts.
 */
public final class IapDevice {
    /**
     * Shared by every device in the JVM: the first device gets uid 10001 and vid 60001, the next
     * 10002 and 60002.
     */
    private static int users = 10000;

    public static final String PLAY_GEM = "com.garratix.yxzg.gem100";
    static final String ONESTORE_APP = "OA00710042";

    /** The activities that the module started, in order. */
    final List<Activity> activities = new ArrayList<>();
    final HiveIAP hiveIAP;
    /** The signed-in user's ids: a new user for each device, so that wallets and stores start empty. */
    final String uid = String.valueOf(++users);
    /**
     * Depends on uid being initialized first, on the line above, so users already holds this
     * device's number when 50000 is added.
     */
    final String vid = String.valueOf(users + 50000);

    IapDevice(String country) throws Exception {
        // newProcess must run before getInstance so that the module is created new, under this
        // country's locale.
        newProcess(country);
        hiveIAP = HiveIAP.getInstance(Robolectric.buildActivity(GameActivity.class).setup().get());
    }

    /**
     * A new process's module, not created yet, in a country; the stores (their products from
     * their catalogue files) unpaid.
     */
    public static void newProcess(String country) throws Exception {
        StubServer.useFromThisJvm();
        // Nulls every static field whose type is its own class, the singleton holders; static
        // fields of any other type stay, which is why the lines below reset them by hand.
        for (Class<?> type : new Class<?>[] {HiveIAP.class, PlayStore.class, LebiStore.class, OneStore.class, HiveIAPProperties.class, HiveImageLoader.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Resets the other statics: no selected market, no game language, and both store consoles
        // set not to pay.
        HiveIAP.selectedMarket = 0;
        HiveIAP.gameLanguage = null;
        IapPlugin.setPaying(false);
        PlayBillingService.setPaying(false);
        // The country becomes the default locale's region, with English as the language.
        Locale.setDefault(new Locale("en", country));
    }

    HiveIAPUser user() throws HiveIAPException {
        // Both sessions are non-null, so the user counts as signed in; PurchaseTest passes a null
        // vid session to get NEED_LOGIN.
        return new HiveIAPUser(uid, "uidsession", vid, "vidsession");
    }

    /** Initializes the module; the market ids that it reports. */
    int[] initialize() {
        AtomicReference<int[]> ids = new AtomicReference<>();
        // A failure becomes an empty array, so the wait still ends and the caller gets no market
        // ids.
        hiveIAP.initialize((result, market) -> ids.set(result.isSuccess() ? market : new int[0]));
        await(() -> ids.get() != null);
        return ids.get();
    }

    /** Loads the shop of location "main" of the selected market. */
    Shop shop() throws Exception {
        AtomicReference<Shop> shop = new AtomicReference<>();
        // Only the loaded Shop is kept; the result and balance arguments are ignored.
        hiveIAP.shopInfo(user(), "main", "world1", "en", (result, loaded, balance) -> shop.set(loaded));
        await(() -> shop.get() != null);
        return shop.get();
    }

    /** Buys pid; the result and the product that the purchase listener got. */
    Object[] purchase(HiveIAPUser user, String pid) {
        AtomicReference<Object[]> outcome = new AtomicReference<>();
        // One array holds both answers so that a single reference shows they have arrived: index 0
        // is the HiveIAPResult, index 1 the product.
        hiveIAP.purchase(user, pid, (result, product) -> outcome.set(new Object[] {result, product}));
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    Object[] restore() throws Exception {
        AtomicReference<Object[]> outcome = new AtomicReference<>();
        // Packed like purchase; index 1 holds the restored products as the listener gives them.
        hiveIAP.restore(user(), (result, products) -> outcome.set(new Object[] {result, products}));
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    /** A choice of market saved by an earlier run, as the market-select page leaves it. */
    void savedChoice(int market) {
        HiveIAPProperties properties = HiveIAPProperties.getInstance(RuntimeEnvironment.getApplication());
        // storeProperties writes the value out, so an initialize that runs afterwards reads it as
        // the choice from an earlier run.
        properties.setProperty(HiveIAPProperties.SELECTED_MARKET_PROPERTY, String.valueOf(market));
        properties.storeProperties();
    }

    String property(String key) {
        HiveIAPProperties properties = HiveIAPProperties.getInstance(RuntimeEnvironment.getApplication());
        // Reloads before reading, so values that the module has stored are seen, not ones cached
        // in this instance.
        properties.loadProperties();
        return properties.getProperty(key);
    }

    /** The next HiveIAPActivity that the module starts, once it has been created. */
    HiveIAPActivity awaitActivity() {
        // Counts the activities already open so that the search skips them.
        int started = activities.size();
        await(() -> nextHiveIAPActivity(started) != null);
        // Searches again after the wait because the lambda keeps nothing it finds.
        return nextHiveIAPActivity(started);
    }

    private HiveIAPActivity nextHiveIAPActivity(int from) {
        for (Activity activity : activities.subList(from, activities.size())) {
            if (activity instanceof HiveIAPActivity) {
                return (HiveIAPActivity) activity;
            }
        }
        return null;
    }

    /** What a page's WebView gets when it posts body to address. */
    static String page(String address, String body) throws IOException {
        // setDoOutput(true) makes HttpURLConnection send the body, which turns the request into a
        // POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reads the whole reply as UTF-8; for an error status, getInputStream throws an
        // IOException.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, and opens each activity that the module starts, until done holds. */
    void await(BooleanSupplier done) {
        GameStart.waitOpening(done, activities);
    }
}
