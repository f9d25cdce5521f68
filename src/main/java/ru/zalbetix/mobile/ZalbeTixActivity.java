/*
 * The app's one activity. It plays StartupSplash, then shows ComposeHome over a SignalField
 * background, with one repeating animator driving both (and the remote view's BridgeLines).
 * Every home action lands in onAction: connecting to a PC and its full-screen remote view
 * (AvcViewer), the saved PCs and their menu, sharing this phone's screen through
 * ShareScreenService, the licence dialog with prices and self-update, the Video and Turbo dialog,
 * and the received files and recordings. Calls into the native core run on one worker thread;
 * their answers come back to the main thread, which alone touches the views.
 */
package ru.zalbetix.mobile;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up state in onCreate, then queues the core's licence query and, where the distribution
 * allows self-update, a version check on the worker; the splash's end calls showHome, which starts
 * the 500 ms ticker. Worker results are always posted back to main, and only the main thread
 * writes the fields the views read, so none of them need locking. The remote view is live while
 * remote is non-null, and connecting blocks a second connect until the first answer arrives. As
 * AvcViewer.Display, the activity receives the remote picture's size for the caption.
 */
public final class ZalbeTixActivity extends ComponentActivity implements AvcViewer.Display {
    /** Preferences with the user's video choices, the installation code and the server addresses. */
    static final String SETTINGS = "settings";
    /**
     * Default base for the purchase, activation, terms and privacy pages; a "pages" entry in
     * settings overrides it.
     */
    static final String PAGES = "https://zalbetix.example";
    /**
     * Source for the fallback phone number and for a generated sharing password.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Carries worker answers back to the UI thread and repeats the ticker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs core commands strictly in the order they are queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> new Thread(task, "ZalbeTix core"));
    /**
     * Repeats refresh every 500 ms by posting itself again; showHome starts it and onDestroy
     * removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refresh();
            main.postDelayed(this, 500);
        }
    };
    private SharedPreferences settings;
    private SavedComputers computers;
    private FrameLayout root;
    private StartupSplash splash;
    private final SignalField field = new SignalField();
    private ValueAnimator animator;
    private ComposeHome home;
    /**
     * The installed versionName, or "0"; MobileUpdates.newer compares it with the server's
     * version.
     */
    private String version;
    /**
     * Four digits from the phone preferences when valid, otherwise a random number made for this
     * run only.
     */
    private String ownNumber;
    /**
     * Message shown in home, such as connect progress or a core error; empty when there is nothing
     * to report.
     */
    private String status = "";
    /**
     * What the home form last reported through onAction; the "connect" action uses these values.
     */
    private String connectNumber = "", connectPassword = "";
    /** A connect is on its way to the core; further taps wait for its answer. */
    private boolean connecting;
    /**
     * ready turns true once the licence answer is in; update turns true once a newer version is
     * found or downloaded.
     */
    private boolean ready, update;
    /** The licence state that the native core reported, or an empty object before it answered. */
    private JSONObject license = new JSONObject();
    /**
     * The full-screen remote overlay, non-null only between showRemote and closeRemote.
     */
    private FrameLayout remote;
    private BridgeLines remoteLines;
    /**
     * Which BridgeLines layout is current, so the background is rebuilt only when the overlay's
     * shape flips.
     */
    private boolean remoteBanner;
    private AvcViewer viewer;
    private TextView remoteCaption;
    private String remoteName;
    /**
     * Filled by shareMenu and read when the screen-capture consent returns.
     */
    private String shareNumber, sharePassword;
    private boolean shareControl;
    /**
     * Registered in onCreate, because the activity result API needs registration before the
     * activity starts.
     */
    private ActivityResultLauncher<Intent> capture;

    /** A number the phone makes for itself: four digits not starting with 0. */
    static boolean isLocalPhoneNumber(String number) {
        // For example "1234" passes, while "0123", "123" and "12345" are refused.
        return number != null && number.matches("[1-9][0-9]{3}");
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        computers = new SavedComputers(this);
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException impossible) {
            version = "0";
        }
        // The stored number is used only if it passes isLocalPhoneNumber.
        String number = getSharedPreferences(ShareScreenService.PHONE_PREFERENCES, MODE_PRIVATE).getString("phone_number", null);
        // 1000 + nextInt(9000) yields 1000 to 9999, so a new number always passes the same check.
        ownNumber = isLocalPhoneNumber(number) ? number : String.valueOf(1000 + RANDOM.nextInt(9000));
        // Refused consent only sets a status; granted consent starts the sharing service with the
        // numbers, the consent result and the control choice.
        capture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                status = "Android не разрешил показ экрана";
                refresh();
                return;
            }
            startForegroundService(new Intent(this, ShareScreenService.class)
                    .putExtra("number", shareNumber)
                    .putExtra("password", sharePassword)
                    .putExtra("result", result.getResultCode())
                    .putExtra("capture", result.getData())
                    .putExtra("control", shareControl)
                    .putExtra(ShareScreenService.PHONE_PREFERENCES, ShareScreenService.PHONE_PREFERENCES));
            status = "";
            refresh();
        });
        // Back first leaves the remote view and only then closes the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (remote != null) closeRemote();
                else finish();
            }
        });
        // SignalField is root's background, so it stays behind the splash, home and remote views
        // alike.
        root = new FrameLayout(this);
        root.setBackground(field);
        splash = new StartupSplash(this);
        root.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // One linear 18-second cycle from 0 to 1, repeated forever; 9 seconds in, the phase is
        // 0.5.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(18_000L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // home and remoteLines can be null, since home exists only after the splash and the lines
        // only during a remote session.
        animator.addUpdateListener(animation -> {
            float phase = (float) animation.getAnimatedValue();
            field.phase(phase);
            if (home != null) home.phase(phase);
            if (remoteLines != null) remoteLines.phase(phase);
        });
        animator.start();
        // The splash calls showHome when it finishes.
        splash.play(this::showHome);
        // The licence answer is stored on main; until then license is an empty object and ready
        // stays false.
        worker.execute(() -> {
            JSONObject state = answer("license", null);
            main.post(() -> {
                license = state;
                ready = true;
                refresh();
            });
        });
        // A failed check is swallowed; only a positive result sets the badge.
        if (Distribution.selfUpdate(this)) worker.execute(() -> {
            try {
                // MobileUpdates.latest accepts only dotted digits, so newer gets a version it can
                // split and parse.
                boolean found = MobileUpdates.newer(MobileUpdates.latest(updates()), version);
                main.post(() -> {
                    update = found;
                    refresh();
                });
            } catch (IOException | RuntimeException offline) {
                // The badge only shows a found update; a failed check leaves it off.
            }
        });
    }

    @Override protected void onDestroy() {
        // Stops the repeating work first, so nothing touches views after teardown.
        main.removeCallbacks(ticker);
        animator.cancel();
        splash.cancel();
        if (viewer != null) viewer.stopSession();
        // Ends the remote session with the core, also one that a connect still under way opens:
        // the worker runs this after that connect.
        if (viewer != null || connecting) worker.execute(() -> answer("disconnect", null));
        // Tasks already queued, the disconnect among them, still run; new tasks are refused.
        worker.shutdown();
        super.onDestroy();
    }

    private void showHome() {
        // Prefills the form with the last PC used and its saved password, or with empty values at
        // first.
        root.removeView(splash);
        String last = computers.last();
        connectNumber = last;
        connectPassword = computers.password(last);
        home = new ComposeHome(this, this::onAction, version, connectNumber, connectPassword, R.drawable.mobile_phone);
        // Index 0 puts home beneath any view already in root.
        root.addView(home.getView(), 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs one refresh at once and schedules the rest.
        ticker.run();
    }

    /** Pushes the current state into home; the ticker also calls it, for the service's status. */
    private void refresh() {
        // Before showHome there is no home to update.
        if (home == null) return;
        // Reads the sharing service's static fields, which may change between ticks.
        String shareStatus = ShareScreenService.status, watching = ShareScreenService.connectedViewer;
        // A failed credential save by the service takes the place of the activity's own status.
        home.update(ownNumber,
                ShareScreenService.credentialsSaveFailed ? "Не удалось сохранить пароль и номер телефона" : status,
                shareStatus,
                watching == null ? "" : "Экран просматривается · устройство " + (watching.isEmpty() ? "без номера" : watching),
                sharing(shareStatus), ready, update, computers.devices());
    }

    private static boolean sharing(String shareStatus) {
        // Sharing counts as on while the service status starts with one of three phrases: opening
        // access, access open, or being watched.
        return shareStatus.startsWith("Открываем доступ") || shareStatus.startsWith("Доступ открыт")
                || shareStatus.startsWith("Экран просматривается");
    }

    private void onAction(String action, String value) {
        switch (action) {
            case "number" -> connectNumber = value;
            case "password" -> connectPassword = value;
            case "connect" -> connect(connectNumber, connectPassword);
            // A saved PC without a password opens the form for it instead of connecting.
            case "saved" -> {
                String password = computers.password(value);
                if (password.isEmpty()) editPassword(value);
                else connect(value, password);
            }
            case "saved-menu" -> savedMenu(value);
            // The same action stops sharing when it is on and offers the share menu when it is
            // off.
            case "share" -> {
                if (sharing(ShareScreenService.status))
                    startService(new Intent(this, ShareScreenService.class).setAction(ShareScreenService.STOP));
                else shareMenu();
            }
            case "license" -> showLicense();
            case "video" -> ComposeVideo.show(this, this::videoSnapshot, this::onVideo);
            case "files" -> filesMenu();
            case "recordings" -> recordingsMenu();
            default -> { }
        }
    }

    /** Runs a command of the native core on the worker thread; a broken answer reads as an error. */
    private static JSONObject answer(String command, JSONObject request) {
        // A missing argument is sent as the text "null"; a thrown call or unparsable answer
        // becomes an object with an error field, which callers test with has("error").
        try {
            return new JSONObject(NativeBridge.request(command, request == null ? "null" : request.toString()));
        } catch (JSONException | RuntimeException error) {
            try {
                return new JSONObject().put("error", "Нет ответа от ядра ZalbeTix");
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Opens home's form on a saved PC's number with an empty, focused password field, and takes
     * both as the values to connect with: the form reports only what is typed into it.
     */
    private void editPassword(String number) {
        // Sets both fields directly, since the form reports only what is typed into it.
        connectNumber = number;
        connectPassword = "";
        home.setConnection(number, "");
        home.editPassword(number);
    }

    private void connect(String number, String password) {
        // Ignored while a remote view is open or a connect is pending, or when the number is not
        // four characters long or the password is empty; for example "123" does nothing.
        if (remote != null || connecting || number.length() != 4 || password.isEmpty()) return;
        JSONObject request;
        try {
            request = new JSONObject().put("number", number).put("password", password);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
        // Set before queuing and cleared on main in the posted answer, so taps in between are
        // dropped.
        connecting = true;
        status = "Подключаемся к " + number + "…";
        refresh();
        worker.execute(() -> {
            JSONObject result = answer("connect", request);
            main.post(() -> {
                connecting = false;
                // connecting is cleared first, so onDestroy's check stays accurate even when the
                // answer comes too late to show.
                if (isDestroyed()) return;
                if (result.has("error")) {
                    status = result.optString("error");
                } else {
                    // Only a successful connect saves the PC, making it the last one used; a
                    // failed save still opens the remote view.
                    String name = result.optString("name");
                    try {
                        computers.save(number, name, password);
                    } catch (JSONException ignored) {
                    }
                    status = "";
                    // Without a name from the core the caption reads, for example, "ПК 1234".
                    showRemote(name.isEmpty() ? "ПК " + number : name);
                }
                refresh();
            });
        });
    }

    private void showRemote(String name) {
        remoteName = name;
        remote = new FrameLayout(this);
        remoteBanner = false;
        // Starts with the non-banner layout; the layout listener switches it once the size is
        // known.
        remoteLines = new BridgeLines(false);
        remote.setBackground(remoteLines);
        // The banner layout of the lines fits an overlay that is wider than tall.
        remote.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A 1920 by 1080 overlay is wider than tall, so it takes the banner layout.
            boolean banner = right - left > bottom - top;
            if (remoteBanner != banner) {
                remoteBanner = banner;
                remoteLines = new BridgeLines(banner);
                view.setBackground(remoteLines);
            }
        });
        remoteCaption = new TextView(this);
        remoteCaption.setTextColor(Color.WHITE);
        remoteCaption.setText(name);
        remote.addView(remoteCaption, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // The Video and Turbo dialog stays in reach over the remote view, which follows its switches.
        ImageButton video = new ImageButton(this);
        video.setImageResource(R.drawable.mobile_turbo);
        video.setContentDescription("Видео и Turbo");
        video.setOnClickListener(view -> onAction("video", ""));
        remote.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Consumes every touch on the overlay and tells the viewer that the user is interacting.
        remote.setOnTouchListener((view, event) -> {
            viewer.noteInteractiveInput();
            return true;
        });
        // The viewer draws into the overlay and reports sizes back through onDimensions.
        viewer = new AvcViewer(remote, this);
        root.addView(remote, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Turbo is requested only when TurboPolicy allows it for this Android version, licence
        // state and decoder, and the user chose it.
        boolean hardware = hardwareVideo();
        viewer.startSession(hardware, TurboPolicy.requested(Build.VERSION.SDK_INT, verified(), active(), hardware, settings.getBoolean("turbo", false)));
    }

    private void closeRemote() {
        // Queues the core's disconnect, stops the viewer, then drops every reference so a new
        // session starts fresh.
        worker.execute(() -> answer("disconnect", null));
        viewer.stopSession();
        root.removeView(remote);
        remote = null;
        remoteLines = null;
        remoteCaption = null;
        viewer = null;
    }

    @Override public void onDimensions(int width, int height) {
        // A 1920 by 1080 picture shows "name · 1920×1080"; a width of 0 shows the name alone.
        if (remoteCaption != null)
            remoteCaption.setText(width > 0 ? remoteName + " · " + width + "×" + height : remoteName);
    }

    private void showMenu(String title, int icon, String message, List<ComposeMenuItem> items) {
        // The dialog has no system title; ComposeMenus draws its own.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ComposeMenus.install(this, dialog, title, icon, message, items);
        ComposeMenusKt.showComposeDialog(this, dialog);
    }

    private void savedMenu(String number) {
        String name = computers.name(number);
        // Without a saved name the title falls back to "ПК" and the number.
        showMenu(name.isEmpty() ? "ПК " + number : name, R.drawable.saved_pc, "Номер устройства " + number, Arrays.asList(
                new ComposeMenuItem(R.drawable.mobile_connect, "Подключиться", "", true, false, false, () -> onAction("saved", number), null),
                new ComposeMenuItem(R.drawable.mobile_settings, "Изменить пароль", "", true, false, false, () -> editPassword(number), null),
                new ComposeMenuItem(R.drawable.mobile_cancel, "Удалить", "", true, false, false, () -> {
                    // Removing the PC also clears "last" when it was that PC; refresh redraws the
                    // list.
                    computers.remove(number);
                    refresh();
                }, null)));
    }

    private void shareMenu() {
        // The share password is the saved one, or a random six-digit number from 100000 to 999999
        // that this method does not store.
        shareNumber = ownNumber;
        sharePassword = computers.ownPassword();
        if (sharePassword.isEmpty()) sharePassword = String.valueOf(100_000 + RANDOM.nextInt(900_000));
        // Control starts off each time the menu opens; the checkbox sets it.
        shareControl = false;
        // The control switch is enabled only while the accessibility service is connected.
        boolean control = PhoneControlService.available();
        showMenu("Показать экран", R.drawable.mobile_monitor,
                "Номер: " + shareNumber + "\nПароль: " + sharePassword, Arrays.asList(
                new ComposeMenuItem(R.drawable.mobile_settings, "Разрешить управление",
                        control ? "Устройство сможет нажимать на экран телефона" : "Включите ZalbeTix в настройках специальных возможностей",
                        control, true, false, () -> { }, checked -> shareControl = checked),
                new ComposeMenuItem(R.drawable.mobile_monitor, "Открыть доступ", "Android спросит разрешение на показ экрана", true, false, false,
                        () -> capture.launch(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()), null)));
    }

    private String installationCode() {
        // Created once as a UUID without dashes, 32 hex characters, and stored for later calls.
        String code = settings.getString("installation", null);
        if (code == null) {
            code = UUID.randomUUID().toString().replace("-", "");
            settings.edit().putString("installation", code).apply();
        }
        return code;
    }

    private boolean verified() {
        return CustomerLicenseState.yes(license, "verified");
    }

    private boolean active() {
        return CustomerLicenseState.yes(license, "active");
    }

    private void showLicense() {
        CustomerLicenseState state = new CustomerLicenseState(license);
        // A message from the licence state takes priority over the plain active or inactive text.
        String summary = !state.message.isEmpty() ? state.message : active() ? "Лицензия активна" : "Лицензия не активна";
        String installation = installationCode();
        boolean purchase = Distribution.purchaseLinks(this);
        ComposeLicense dialog = new ComposeLicense(this, ownNumber, installation, summary, active(), purchase, this::onLicense);
        if (purchase) {
            // A stored "pricing" address replaces the default endpoint; otherwise the default
            // request is used.
            Pricing.Request request = settings.contains("pricing") ? new Pricing.Request(
                    () -> (HttpURLConnection) new URL(settings.getString("pricing", Pricing.ENDPOINT)).openConnection(),
                    Pricing.CONNECT_TIMEOUT_MS, Pricing.READ_TIMEOUT_MS)
                    : new Pricing.Request();
            // Closing the dialog cancels a price request still in flight.
            dialog.getDialog().setOnDismissListener(closed -> request.cancel());
            // Runs on its own thread, so prices do not wait behind core commands on the worker.
            new Thread(() -> {
                String prices;
                try {
                    prices = request.fetch().description();
                } catch (IOException error) {
                    // A failed fetch shows its error message where the prices would go.
                    prices = error.getMessage();
                }
                String text = prices;
                main.post(() -> dialog.prices(text));
            }, "ZalbeTix pricing").start();
        }
        dialog.show(this);
    }

    private String pages() {
        return settings.getString("pages", PAGES);
    }

    private String updates() {
        return settings.getString("updates", MobileUpdates.ENDPOINT);
    }

    /** Starts another app's activity, or says that no app can do it. */
    private void start(Intent intent, String missing) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException none) {
            Toast.makeText(this, missing, Toast.LENGTH_LONG).show();
        }
    }

    private void open(Uri page) {
        start(new Intent(Intent.ACTION_VIEW, page), "Нет приложения, чтобы открыть страницу");
    }

    private void onLicense(String action, String value) {
        switch (action) {
            // The rustore channel opens the store's page for this package; other channels open the
            // site's buy page with the phone number as a query parameter.
            case "purchase" -> open(Distribution.channel(this).equals("rustore")
                    ? Uri.parse("https://apps.rustore.ru/app/" + getPackageName())
                    : Uri.parse(pages() + "/buy").buildUpon().appendQueryParameter("number", ownNumber).build());
            // The activation page receives the installation code as a query parameter.
            case "activation" -> open(Uri.parse(pages() + "/activate").buildUpon().appendQueryParameter("code", installationCode()).build());
            case "terms" -> open(Uri.parse(pages() + "/terms"));
            case "privacy" -> open(Uri.parse(pages() + "/privacy"));
            case "copy" -> {
                // Copies the value passed by the licence dialog.
                getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("ZalbeTix", value));
                Toast.makeText(this, "Код установки скопирован", Toast.LENGTH_SHORT).show();
            }
            case "benefits" -> benefitsMenu();
            case "update" -> checkUpdate();
            default -> { }
        }
    }

    private void benefitsMenu() {
        CustomerLicenseState state = new CustomerLicenseState(license);
        List<ComposeMenuItem> items = new ArrayList<>();
        // One item per number the licence offers, each enabled only when the state allows
        // selecting.
        for (String number : state.numbers())
            items.add(new ComposeMenuItem(R.drawable.mobile_phone, "Выбрать номер " + number, "", state.canSelect(), false, false,
                    () -> licenseRequest("select", number), null));
        // Release targets the bonus number when there is one, otherwise the licence number, which
        // may be null.
        String held = state.bonusNumber != null ? state.bonusNumber : state.number;
        items.add(new ComposeMenuItem(R.drawable.mobile_restore, "Освободить номер", held == null ? "" : held, state.canRelease(), false, false,
                () -> licenseRequest("release", held), null));
        items.add(new ComposeMenuItem(R.drawable.mobile_update_check, "Повторить", "", state.canRetry(), false, false,
                () -> licenseRequest("retry", null), null));
        items.add(new ComposeMenuItem(R.drawable.mobile_cancel, "Запросить возврат", "", state.canRequestRefund(), false, false,
                () -> licenseRequest("refund", null), null));
        showMenu("Номер и возврат", R.drawable.zalbetix, state.message, items);
    }

    private void licenseRequest(String action, String number) {
        worker.execute(() -> {
            JSONObject result;
            try {
                // A null number is sent as "", so the core always sees a string.
                result = answer("license-action", new JSONObject().put("action", action).put("number", number == null ? "" : number));
            } catch (JSONException impossible) {
                return;
            }
            main.post(() -> Toast.makeText(this, result.has("error") ? result.optString("error") : "Запрос принят", Toast.LENGTH_LONG).show());
        });
    }

    private void checkUpdate() {
        // Builds whose updates come from a store only get a notice.
        if (!Distribution.selfUpdate(this)) {
            Toast.makeText(this, "Обновления приходят из магазина приложений", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "Проверяем обновление…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            String message = null, name = null;
            try {
                String latest = MobileUpdates.latest(updates());
                // Downloads only a strictly newer version; an equal one reports that the latest is
                // installed.
                if (MobileUpdates.newer(latest, version)) name = MobileUpdates.download(this, updates(), latest);
                else message = "Установлена последняя версия";
            } catch (IOException error) {
                message = error.getMessage();
            }
            // Effectively final copies for the lambda; downloaded is null exactly when a message
            // should be shown.
            String text = message, downloaded = name;
            main.post(() -> {
                if (downloaded == null) {
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                update = true;
                refresh();
                // Hands the package to the installer as a content URI with a read grant, not as a
                // file path.
                start(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(ZalbeTixFiles.uri(this, "update", downloaded), ZalbeTixFiles.APK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Нет установщика пакетов");
            });
        });
    }

    private boolean hardwareVideo() {
        // Without a stored choice, hardware decoding is on where a hardware decoder exists.
        return settings.getBoolean("hardware", AvcSurfaceDecoder.hardwareAvailable());
    }

    private String videoSnapshot() {
        boolean hardware = hardwareVideo();
        int android = Build.VERSION.SDK_INT;
        try {
            // The video dialog reads this JSON: the policy's explanation, the decoder choice,
            // whether turbo is on, and whether it may be switched.
            return new JSONObject()
                    .put("explanation", TurboPolicy.explanation(android, verified(), active(), hardware))
                    .put("hardware", hardware)
                    .put("turbo", TurboPolicy.requested(android, verified(), active(), hardware, settings.getBoolean("turbo", false)))
                    .put("allowed", TurboPolicy.canSelect(android, verified(), active(), hardware))
                    .toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private void onVideo(String action, String value) {
        boolean on = Boolean.parseBoolean(value);
        if (action.equals("hardware")) {
            // Hardware stays off when no hardware decoder exists, whatever was chosen.
            settings.edit().putBoolean("hardware", on && AvcSurfaceDecoder.hardwareAvailable()).apply();
        } else if (action.equals("turbo") && TurboPolicy.canSelect(Build.VERSION.SDK_INT, verified(), active(), hardwareVideo())) {
            settings.edit().putBoolean("turbo", on).apply();
        }
        // Without a live remote view the stored choices wait for the next session.
        if (viewer == null) return;
        // The running viewer follows the new policy result straight away.
        if (TurboPolicy.requested(Build.VERSION.SDK_INT, verified(), active(), hardwareVideo(), settings.getBoolean("turbo", false)))
            viewer.enableTurbo();
        else viewer.stopSmoothing();
    }

    private void filesMenu() {
        // Shows the latest file received through sharing, if any.
        String latest = ShareScreenService.latestIncoming;
        showMenu("Полученные файлы", R.drawable.mobile_folder,
                latest == null ? "Вам ещё ничего не присылали" : "Последний полученный файл: " + latest + "\nФайлы сохраняются в «Загрузки».",
                Arrays.asList(new ComposeMenuItem(R.drawable.mobile_folder, "Открыть загрузки", "", true, false, false,
                        () -> start(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), "Нет приложения для загрузок"), null)));
    }

    private void recordingsMenu() {
        // Takes only files named like DeskBridge-12.mp4; listFiles gives null when the folder is
        // missing or unreadable.
        File[] found = ScreenRecordingService.folder(getFilesDir()).listFiles((folder, name) -> name.matches("DeskBridge-[0-9]+\\.mp4"));
        File[] recordings = found == null ? new File[0] : found;
        // Newest first by modification time.
        Arrays.sort(recordings, Comparator.comparingLong(File::lastModified).reversed());
        List<ComposeMenuItem> items = new ArrayList<>();
        for (File recording : recordings) {
            String name = recording.getName();
            // Size is shown in whole KiB by integer division; 1 536 000 bytes shows as 1500 КБ.
            items.add(new ComposeMenuItem(R.drawable.mobile_record, name, recording.length() / 1024 + " КБ", true, false, false,
                    () -> start(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(ZalbeTixFiles.uri(this, "recording", name), "video/mp4")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Нет приложения для видео"), null));
        }
        showMenu("Записи экрана", R.drawable.mobile_record, recordings.length == 0 ? "Записей пока нет" : "", items);
    }
}
