/*
 * Implements the launcher's port hooks and holds the small persistent settings behind them. A
 * static SharedPreferences handle, set by initControls, backs the control toggles, the one-shot
 * hint flags and the target radius, and every accessor falls back to a default while that handle
 * is unset. The minimal-graphics offer is decided from the device's 64-bit ABIs and an "asked"
 * flag file. Its texts are picked by one language column shared by all offer tables, and the
 * answer is stored as two flag files, the "once" flag before the "asked" flag. Game language names
 * map both ways between locales and option values, and migrate copies older settings into the
 * launcher options.
 */
package org.elranix.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Consumer;

import org.elranix.port.launcher.Launch;
import org.elranix.port.launcher.PortHooks;
import org.elranix.port.launcher.PortOptions;

// Launcher preferences: the shared "controls" store (control options, one-shot
// hint flags, map target radius), per-profile option files, launcher flag files
// and the start offers shown on the 32-bit path.
public final class GamePreferences implements PortHooks {
    // Flag file written once the minimal-graphics question has been answered.
    static final String MINIMAL_GRAPHICS_ASKED = "minimal-graphics.asked";

    // Flag file present while minimal graphics was accepted.
    static final String MINIMAL_GRAPHICS_ONCE = "minimal-graphics.once";

    /**
     * Path name that selects the legacy behaviour: failureActions, the start offers and the saving
     * of their answer all compare the given path to it.
     */
    static final String LEGACY = "legacy";

    static final String CASTAWAY = "castaway";

    /**
     * Game language names; the index matches the tag and slot tables in
     * {@link #gameLocale(String, Locale)} and {@link #systemLanguage(Locale)}.
     */
    static final String[] CODES = new String[] {
            "english", "french", "german", "italian", "spanish", "swedish",
            "finnish", "dutch", "danish", "brazilian", "czech", "japanese",
            "koreana", "russian", "schinese", "tchinese", "polish", "thai",
            "norwegian", "portuguese", "hungarian",
    };

    /**
     * Radius used when the store is not loaded or holds no value; it lies inside the clamp range,
     * so it is returned unchanged.
     */
    private static final int DEFAULT_TARGET_RADIUS = 16;

    static final String NEIGHBORHOOD_BACKUPS = "neighborhood_backups";

    /**
     * Bounds applied on read by targetRadius(); the setter stores any value, so an out-of-range
     * number stays in the store and is clamped each time it is read.
     */
    static final int MIN_TARGET_RADIUS = 4;
    static final int MAX_TARGET_RADIUS = 48;
    /**
     * Shared by every control, hint and radius accessor; it is null until initControls runs, and
     * each accessor checks it on every call.
     */
    private static SharedPreferences controls;

    /**
     * Offer texts, one entry per language in the column order of
     * {@link #offerColumn(String)}.
     */
    private static final String[] OFFER_TITLE = {
            "Minimal graphics",                              // en
            "Минимальная графика",                           // ru
            "Minimale Grafik",                               // de
            "Minimalna grafika",                             // pl
            "Graphismes minimaux",                           // fr
            "Grafica minima",                                // it
            "Gráficos mínimos",                              // es
            "Minimal grafik",                                // sv
            "Minimigrafiikka",                               // fi
            "Minimale graphics",                             // nl
            "Minimal grafik",                                // da
            "Gráficos mínimos",                              // pt-BR
            "Minimální grafika",                             // cs
            "最低グラフィック設定",                             // ja
            "최소 그래픽 설정",                                 // ko
            "最低画质",                                         // zh-Hans
            "最低畫質",                                         // zh-Hant
            "กราฟิกขั้นต่ำ",                                   // th
            "Minimal grafikk",                               // nb
            "Gráficos mínimos",                              // pt-PT
            "Minimális grafika",                             // hu
    };
    /**
     * Same column order as OFFER_TITLE. All offer and ETC2 tables must keep 21 entries in that
     * order, since one index from offerColumn reads every table and a shorter table would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] OFFER_BODY = {
            "This device cannot run the 64-bit game library. Minimal graphics uses less memory and runs better on a weak device. You can change this later in the game's graphics options.",
            "Это устройство не поддерживает 64-битную библиотеку "
            + "игры. Минимальная графика снижает потребление памяти и повышает производительность на слабом устройстве. Позже это можно изменить в графических настройках игры.",
            "Dieses Gerät kann die 64-Bit-Bibliothek des Spiels nicht ausführen. Minimale Grafik braucht weniger Speicher und läuft auf einem schwachen Gerät besser. Später lässt sich das in den Grafikeinstellungen des Spiels ändern.",
            "To urządzenie nie obsługuje 64-bitowej biblioteki gry. Minimalna grafika zużywa mniej pamięci i działa lepiej na słabym urządzeniu. Później można to zmienić w ustawieniach grafiki gry.",
            "Cet appareil ne peut pas exécuter la bibliothèque 64 bits du jeu. Les graphismes minimaux consomment moins de mémoire et améliorent les performances sur un appareil peu puissant. Vous pourrez modifier ce réglage dans les options graphiques du jeu.",
            "Questo dispositivo non può eseguire la libreria a 64 bit del gioco. La grafica minima usa meno memoria e migliora le prestazioni sui dispositivi meno potenti. Puoi modificare questa impostazione in seguito nelle opzioni grafiche del gioco.",
            "Este dispositivo no puede ejecutar la biblioteca de 64 bits del juego. Los gráficos mínimos consumen menos memoria y mejoran el rendimiento en dispositivos poco potentes. Puedes cambiar este ajuste más adelante en las opciones gráficas del juego.",
            "Den här enheten kan inte köra spelets 64-bitarsbibliotek. Minimal grafik använder mindre minne och fungerar bättre på en svagare enhet. Du kan ändra detta senare i spelets grafikinställningar.",
            "Tämä laite ei voi käyttää pelin 64-bittistä kirjastoa. Minimigrafiikka käyttää vähemmän muistia ja toimii paremmin hitaammalla laitteella. Voit muuttaa asetusta myöhemmin pelin grafiikka-asetuksissa.",
            "Dit apparaat kan de 64-bits bibliotheek van de game niet uitvoeren. Minimale graphics gebruiken minder geheugen en werken beter op een minder krachtig apparaat. Je kunt dit later wijzigen in de grafische instellingen van de game.",
            "Denne enhed kan ikke køre spillets 64-bit-bibliotek. Minimal grafik bruger mindre hukommelse og kører bedre på en mindre kraftig enhed. Du kan ændre dette senere i spillets grafikindstillinger.",
            "Este dispositivo não consegue executar a biblioteca de 64 bits do jogo. Os gráficos mínimos usam menos memória e melhoram o desempenho em aparelhos menos potentes. Você pode mudar essa opção mais tarde nas configurações gráficas do jogo.",
            "Toto zařízení nemůže spustit 64bitovou knihovnu hry. Minimální grafika šetří paměť a na slabším zařízení běží lépe. Tuto volbu můžete později změnit v nastavení grafiky ve hře.",
            "この端末ではゲームの64ビットライブラリを実行できません。グラフィック設定を最低にするとメモリ使用量が減り、性能の低い端末でも快適に動作します。 この設定は後でゲーム内のグラフィックオプションから変更できます。",
            "이 기기에서는 게임의 64비트 라이브러리를 실행할 수 없습니다. 최소 그래픽 설정은 메모리 사용량을 줄여 성능이 낮은 기기에서 게임을 더 원활하게 실행합니다. 나중에 게임의 그래픽 옵션에서 이 설정을 변경할 수 있습니다.",
            "此设备无法运行游戏的 64 位库。最低画质可减少内存用量，使游戏在性能较低的设备上运行得更流畅。 稍后可在游戏的图形选项中更改此设置。",
            "這部裝置無法執行遊戲的 64 位元程式庫。最低畫質可減少記憶體用量，讓遊戲在效能較低的裝置上執行得更流暢。 稍後可在遊戲的圖形選項中變更此設定。",
            "อุปกรณ์นี้ไม่สามารถเรียกใช้ไลบรารีเกม 64 บิตได้ กราฟิกขั้นต่ำใช้หน่วยความจำน้อยลงและช่วยให้เกมทำงานได้ดีขึ้นบนอุปกรณ์ที่มีประสิทธิภาพต่ำ คุณสามารถเปลี่ยนค่านี้ภายหลังได้ในตัวเลือกกราฟิกของเกม",
            "Denne enheten kan ikke kjøre spillets 64-bitersbibliotek. Minimal grafikk bruker mindre minne og fungerer bedre på en svakere enhet. Du kan endre dette senere i spillets grafikkinnstillinger.",
            "Este dispositivo não consegue executar a biblioteca de 64 bits do jogo. Os gráficos mínimos consomem menos memória e melhoram o desempenho em dispositivos menos potentes. Pode alterar esta definição mais tarde nas opções gráficas do jogo.",
            "Ez az eszköz nem tudja futtatni a játék 64 bites programkönyvtárát. A minimális grafika kevesebb memóriát használ, és gyengébb eszközön jobb teljesítményt nyújt. Ezt később a játék grafikai beállításaiban módosíthatod.",
    };
    /**
     * Positive button label of the plain offer, returned third by startOffer.
     */
    private static final String[] OFFER_ACCEPT = {
            "Turn on", "Включить", "Aktivieren", "Włącz", "Activer",
            "Attiva", "Activar", "Aktivera", "Ota käyttöön", "Inschakelen",
            "Slå til", "Ativar", "Zapnout", "有効にする", "켜기",
            "启用", "開啟", "เปิดใช้", "Slå på", "Ativar",
            "Bekapcsolás",
    };
    /**
     * Negative button label of the plain offer, returned fourth by startOffer.
     */
    private static final String[] OFFER_DECLINE = {
            "Not now", "Не сейчас", "Nicht jetzt", "Nie teraz", "Pas maintenant",
            "Non ora", "Ahora no", "Inte nu", "Ei nyt", "Niet nu",
            "Ikke nu", "Agora não", "Teď ne", "今はしない", "나중에",
            "暂不", "暫時不要", "ไว้ทีหลัง", "Ikke nå", "Agora não",
            "Most nem",
    };

    /**
     * Texts of the offer variant that also proposes converting textures to ETC2.
     */
    private static final String[] ETC2_TITLE = {
            "32-bit device",                                 // en
            "32-битное устройство",                          // ru
            "32-Bit-Gerät",                                  // de
            "Urządzenie 32-bitowe",                          // pl
            "Appareil 32 bits",                              // fr
            "Dispositivo a 32 bit",                          // it
            "Dispositivo de 32 bits",                        // es
            "32-bitarsenhet",                                // sv
            "32-bittinen laite",                             // fi
            "32-bits apparaat",                              // nl
            "32-bit-enhed",                                  // da
            "Dispositivo de 32 bits",                        // pt-BR
            "32bitové zařízení",                             // cs
            "32ビット端末",                                     // ja
            "32비트 기기",                                      // ko
            "32 位设备",                                        // zh-Hans
            "32 位元裝置",                                      // zh-Hant
            "อุปกรณ์ 32 บิต",                                   // th
            "32-biters enhet",                               // nb
            "Dispositivo de 32 bits",                        // pt-PT
            "32 bites eszköz",                               // hu
    };
    /**
     * Body of the ETC2 variant, read with the same column as ETC2_TITLE.
     */
    private static final String[] ETC2_BODY = {
            "This device cannot run the 64-bit game library. Minimal graphics uses less memory and runs better on a weak device. Converting textures to ETC2 also uses less memory when the graphics chip supports it. You can change graphics later in the game, and convert textures from this screen.",
            "Это устройство не поддерживает 64-битную библиотеку игры. Минимальная графика снижает потребление памяти и повышает производительность на слабом устройстве. Конвертация текстур в ETC2 тоже снижает потребление памяти, если видеочип её поддерживает. Графику позже можно изменить в игре, а текстуры — на этом экране.",
            "Dieses Gerät kann die 64-Bit-Bibliothek des Spiels nicht ausführen. Minimale Grafik braucht weniger Speicher und läuft auf einem schwachen Gerät besser. Texturen in ETC2 umzuwandeln spart ebenfalls Speicher, wenn der Grafikchip das Format unterstützt. Die Grafik lässt sich später im Spiel ändern, die Texturen auf diesem Bildschirm.",
            "To urządzenie nie obsługuje 64-bitowej biblioteki gry. Minimalna grafika zużywa mniej pamięci i działa lepiej na słabym urządzeniu. Konwersja tekstur do ETC2 też zużywa mniej pamięci, jeśli układ graficzny obsługuje ten format. Grafikę można później zmienić w grze, a tekstury na tym ekranie.",
            "Cet appareil ne peut pas exécuter la bibliothèque 64 bits du jeu. Les graphismes minimaux consomment moins de mémoire et améliorent les performances sur un appareil peu puissant. La conversion des textures au format ETC2 réduit aussi l’utilisation de la mémoire si la puce graphique prend ce format en charge. Vous pourrez modifier les graphismes dans le jeu et convertir les textures depuis cet écran.",
            "Questo dispositivo non può eseguire la libreria a 64 bit del gioco. La grafica minima usa meno memoria e migliora le prestazioni sui dispositivi meno potenti. Convertire le texture in ETC2 riduce ulteriormente l’uso della memoria se il chip grafico supporta il formato. Puoi modificare la grafica nel gioco e convertire le texture da questa schermata.",
            "Este dispositivo no puede ejecutar la biblioteca de 64 bits del juego. Los gráficos mínimos consumen menos memoria y mejoran el rendimiento en dispositivos poco potentes. Convertir las texturas a ETC2 también reduce el uso de memoria si el chip gráfico admite ese formato. Puedes cambiar los gráficos en el juego y convertir las texturas desde esta pantalla.",
            "Den här enheten kan inte köra spelets 64-bitarsbibliotek. Minimal grafik använder mindre minne och fungerar bättre på en svagare enhet. Om grafikchippet stöder ETC2 sparar det också minne att konvertera texturer till det formatet. Du kan ändra grafiken i spelet och konvertera texturer från den här skärmen.",
            "Tämä laite ei voi käyttää pelin 64-bittistä kirjastoa. Minimigrafiikka käyttää vähemmän muistia ja toimii paremmin hitaammalla laitteella. Tekstuurien muuntaminen ETC2-muotoon säästää myös muistia, jos grafiikkapiiri tukee sitä. Voit muuttaa grafiikka-asetuksia pelissä ja muuntaa tekstuurit tässä näkymässä.",
            "Dit apparaat kan de 64-bits bibliotheek van de game niet uitvoeren. Minimale graphics gebruiken minder geheugen en werken beter op een minder krachtig apparaat. Texturen naar ETC2 converteren bespaart ook geheugen als de grafische chip dit formaat ondersteunt. Je kunt de graphics in de game aanpassen en de texturen vanaf dit scherm converteren.",
            "Denne enhed kan ikke køre spillets 64-bit-bibliotek. Minimal grafik bruger mindre hukommelse og kører bedre på en mindre kraftig enhed. Konvertering af teksturer til ETC2 sparer også hukommelse, hvis grafikchippen understøtter formatet. Du kan ændre grafikken i spillet og konvertere teksturer fra denne skærm.",
            "Este dispositivo não consegue executar a biblioteca de 64 bits do jogo. Os gráficos mínimos usam menos memória e melhoram o desempenho em aparelhos menos potentes. Converter as texturas para ETC2 também economiza memória se o chip gráfico oferecer suporte ao formato. Você pode ajustar os gráficos no jogo e converter as texturas nesta tela.",
            "Toto zařízení nemůže spustit 64bitovou knihovnu hry. Minimální grafika šetří paměť a na slabším zařízení běží lépe. Převod textur do formátu ETC2 také šetří paměť, pokud ho grafický čip podporuje. Grafiku můžete upravit ve hře a textury převést na této obrazovce.",
            "この端末ではゲームの64ビットライブラリを実行できません。グラフィック設定を最低にするとメモリ使用量が減り、性能の低い端末でも快適に動作します。 グラフィックスチップが対応している場合は、テクスチャをETC2に変換することでもメモリ使用量を減らせます。グラフィック設定は後でゲーム内から変更でき、テクスチャはこの画面から変換できます。",
            "이 기기에서는 게임의 64비트 라이브러리를 실행할 수 없습니다. 최소 그래픽 설정은 메모리 사용량을 줄여 성능이 낮은 기기에서 게임을 더 원활하게 실행합니다. 그래픽 칩이 ETC2를 지원하면 텍스처를 ETC2로 변환해 메모리 사용량을 더 줄일 수 있습니다. 그래픽 설정은 게임에서 바꿀 수 있고 텍스처는 이 화면에서 변환할 수 있습니다.",
            "此设备无法运行游戏的 64 位库。最低画质可减少内存用量，使游戏在性能较低的设备上运行得更流畅。 如果图形芯片支持 ETC2，将纹理转换为此格式也能节省内存。可在游戏中调整画质，也可在此界面转换纹理。",
            "這部裝置無法執行遊戲的 64 位元程式庫。最低畫質可減少記憶體用量，讓遊戲在效能較低的裝置上執行得更流暢。 如果圖形晶片支援 ETC2，將材質轉換成這個格式也可節省記憶體。可在遊戲中調整畫質，也可在此畫面轉換材質。",
            "อุปกรณ์นี้ไม่สามารถเรียกใช้ไลบรารีเกม 64 บิตได้ กราฟิกขั้นต่ำใช้หน่วยความจำน้อยลงและช่วยให้เกมทำงานได้ดีขึ้นบนอุปกรณ์ที่มีประสิทธิภาพต่ำ การแปลงพื้นผิวเป็น ETC2 ยังช่วยประหยัดหน่วยความจำหากชิปกราฟิกรองรับ คุณสามารถปรับกราฟิกได้ในเกมและแปลงพื้นผิวได้จากหน้าจอนี้",
            "Denne enheten kan ikke kjøre spillets 64-bitersbibliotek. Minimal grafikk bruker mindre minne og fungerer bedre på en svakere enhet. Å konvertere teksturer til ETC2 sparer også minne hvis grafikkbrikken støtter formatet. Du kan endre grafikken i spillet og konvertere teksturer fra denne skjermen.",
            "Este dispositivo não consegue executar a biblioteca de 64 bits do jogo. Os gráficos mínimos consomem menos memória e melhoram o desempenho em dispositivos menos potentes. Converter as texturas para ETC2 também poupa memória se o processador gráfico suportar o formato. Pode alterar os gráficos no jogo e converter as texturas a partir deste ecrã.",
            "Ez az eszköz nem tudja futtatni a játék 64 bites programkönyvtárát. A minimális grafika kevesebb memóriát használ, és gyengébb eszközön jobb teljesítményt nyújt. A textúrák ETC2 formátumba alakítása is memóriát takarít meg, ha a grafikus chip támogatja a formátumot. A grafikát később a játékban állíthatod be, a textúrákat pedig ezen a képernyőn alakíthatod át.",
    };
    /**
     * Label returned third by startOfferEtc2.
     */
    private static final String[] ETC2_CONTINUE = {
            "Continue", "Продолжить", "Weiter", "Kontynuuj", "Continuer",
            "Continua", "Continuar", "Fortsätt", "Jatka", "Doorgaan",
            "Fortsæt", "Continuar", "Pokračovat", "続ける", "계속",
            "继续", "繼續", "ดำเนินการต่อ", "Fortsett", "Continuar",
            "Folytatás",
    };
    /**
     * Label returned fifth by startOfferEtc2, after the OFFER_TITLE entry of the same column.
     */
    private static final String[] ETC2_TEXTURES = {
            "Convert textures to ETC2", "Конвертировать текстуры в ETC2",
            "Texturen nach ETC2 umwandeln", "Konwertuj tekstury do ETC2",
            "Convertir les textures en ETC2", "Converti le texture in ETC2",
            "Convertir las texturas a ETC2", "Konvertera texturer till ETC2",
            "Muunna tekstuurit ETC2-muotoon", "Texturen naar ETC2 converteren",
            "Konvertér teksturer til ETC2", "Converter as texturas para ETC2",
            "Převést textury do ETC2", "テクスチャをETC2に変換",
            "텍스처를 ETC2로 변환", "将纹理转换为 ETC2",
            "將材質轉換成 ETC2", "แปลงพื้นผิวเป็น ETC2",
            "Konverter teksturer til ETC2", "Converter as texturas para ETC2",
            "Textúrák átalakítása ETC2 formátumba",
    };

    /**
     * Neighborhood backups are on unless the option is "0" or "false".
     */
    static boolean backUpNeighborhoods(String value) {
        // The match is exact and case-sensitive: null, an empty string, "no" or "FALSE" all leave
        // backups on, because neither equals call matches them.
        return !"0".equals(value) && !"false".equals(value);
    }

    /**
     * Only the legacy path gets an extra action, which NeighborhoodRecovery builds from the
     * activity and the report builder; any other path returns null, so the caller adds nothing.
     */
    @Override
    public Consumer<AlertDialog> failureActions(Activity activity, String path, AlertDialog.Builder report) {
        return LEGACY.equals(path) ? NeighborhoodRecovery.addAction(activity, report) : null;
    }

    /**
     * Opens the private "controls" store and keeps it in the static field for all later accessors;
     * migrate reads the same store by name and does not depend on this call.
     */
    static void initControls(Context context) {
        // Until this runs, controls is null, and every getter below returns its built-in default
        // while every setter does nothing.
        controls = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    /**
     * Swipe controls on the UI; on by default.
     */
    static boolean uiSwipeControls() {
        // An unloaded store counts as on, matching the stored default of true.
        return controls == null || controls.getBoolean("ui_swipe_controls", true);
    }

    static void uiSwipeControls(boolean on) {
        if (controls != null) {
            // apply() writes to disk asynchronously, but the in-memory value is visible to the
            // getter at once.
            controls.edit().putBoolean("ui_swipe_controls", on).apply();
        }
    }

    /**
     * Object height buttons; on by default.
     */
    static boolean objectHeightButtons() {
        // Same pattern as uiSwipeControls: true both when the store is unloaded and when the key
        // is absent.
        return controls == null || controls.getBoolean("object_height_buttons", true);
    }

    static void objectHeightButtons(boolean on) {
        if (controls != null) {
            controls.edit().putBoolean("object_height_buttons", on).apply();
        }
    }

    /**
     * Game tool buttons; off by default.
     */
    static boolean showGameTools() {
        // The && here makes an unloaded store read as false, so off-by-default holds in both
        // cases.
        return controls != null && controls.getBoolean("show_game_tools", false);
    }

    static void showGameTools(boolean on) {
        if (controls != null) {
            controls.edit().putBoolean("show_game_tools", on).apply();
        }
    }

    // The "hint shown" checks report true while the preferences are not loaded,
    // so no hint is shown then.

    static boolean floorHintShown() {
        return controls == null || controls.getBoolean("floor_swipe_hint_shown", false);
    }

    /**
     * When the store is not loaded, the mark is dropped, so the hint can still appear once the
     * store exists.
     */
    static void markFloorHintShown() {
        if (controls != null) {
            controls.edit().putBoolean("floor_swipe_hint_shown", true).apply();
        }
    }

    /**
     * Two separate keys: the menu-parent hint and the hold hint are each shown once, independently
     * of each other.
     */
    static boolean takeCheatMenuHint(boolean menuParent) {
        return takeHint(menuParent ? "cheat_menu_hint_shown" : "cheat_menu_hold_hint_shown");
    }

    /**
     * Same split as takeCheatMenuHint with its own pair of keys, so none of the four flags affects
     * another.
     */
    static boolean takeTestingCheatsHint(boolean menuParent) {
        return takeHint(menuParent ? "qa_testing_cheats_hint_shown" : "testing_cheats_hint_shown");
    }

    /**
     * Returns true only the first time for the given key, and marks it as shown.
     */
    private static boolean takeHint(String key) {
        // Both an unloaded store and an already-set key give false; unlike the *HintShown checks,
        // a true answer here already means "show now".
        if (controls == null || controls.getBoolean(key, false)) {
            return false;
        }
        // The key is marked before true is returned, so a second call, even before the write
        // reaches disk, sees the flag and returns false.
        controls.edit().putBoolean(key, true).apply();
        return true;
    }

    static boolean timeHintShown() {
        return controls == null || controls.getBoolean("time_swipe_hint_shown", false);
    }

    static void markTimeHintShown() {
        if (controls != null) {
            controls.edit().putBoolean("time_swipe_hint_shown", true).apply();
        }
    }

    static boolean modsHintShown() {
        return controls == null || controls.getBoolean("mods_layout_hint_shown", false);
    }

    /**
     * Same once-only pattern as the floor and time hints, with its own key.
     */
    static void markModsHintShown() {
        if (controls != null) {
            controls.edit().putBoolean("mods_layout_hint_shown", true).apply();
        }
    }

    /**
     * The option file of one profile, named after its data directory.
     */
    static SharedPreferences profileOptions(Context context, File data) {
        // Each data directory gets its own store named from its last path element; for example, a
        // directory ending in "main" gives "port-main". Two profiles whose directories share a
        // last name share one store.
        return context.getSharedPreferences("port-" + data.getName(), Context.MODE_PRIVATE);
    }

    /**
     * The world target radius, clamped to [MIN_TARGET_RADIUS, MAX_TARGET_RADIUS].
     */
    static int targetRadius() {
        // Example: a stored 60 gives min(48, 60) = 48, then max(4, 48) = 48; a stored 2 gives
        // min(48, 2) = 2, then max(4, 2) = 4; no stored value gives 16.
        return Math.max(MIN_TARGET_RADIUS,
                Math.min(MAX_TARGET_RADIUS,
                        controls != null ? controls.getInt("world_target_radius",
                                DEFAULT_TARGET_RADIUS) : DEFAULT_TARGET_RADIUS));
    }

    /**
     * Stores the value unclamped; the bounds apply only when targetRadius() reads it back.
     */
    static void targetRadius(int cells) {
        if (controls != null) {
            controls.edit().putInt("world_target_radius", cells).apply();
        }
    }

    static boolean targetRadiusHintShown() {
        return controls == null || controls.getBoolean("world_target_radius_hint_shown", false);
    }

    static void markTargetRadiusHintShown() {
        if (controls != null) {
            controls.edit().putBoolean("world_target_radius_hint_shown", true).apply();
        }
    }

    /**
     * Maps a game language name or its slot number to a locale. "system" follows
     * the given locale; anything unknown is English.
     */
    static Locale gameLocale(String option, Locale system) {
        // A null option matches nothing below and falls through to English.
        String code = option;
        if ("system".equals(code)) {
            // "system" is resolved to a game language name first, so it then matches through CODES
            // like any other name.
            code = systemLanguage(system);
        }
        // tag and slot are parallel to CODES by index: index i maps both CODES[i] and slot[i] to
        // tag[i].
        String[] tag = {"en", "fr", "de", "it", "es", "sv", "fi", "nl", "da", "pt-BR", "cs", "ja", "ko", "ru", "zh-Hans", "zh-Hant", "pl", "th", "nb", "pt-PT", "hu"};
        // Slot numbers are not contiguous, so an option such as "12" or "13" matches nothing and
        // gives English.
        int[] slot = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25};
        for (int i = 0; i < CODES.length; i++) {
            // Names match ignoring case, and slots match only as exact decimal text. "Russian" and
            // "16" both reach index 13 and give the ru locale, while " 16" or "016" do not match.
            if (CODES[i].equalsIgnoreCase(code) || Integer.toString(slot[i]).equals(code)) {
                return Locale.forLanguageTag(tag[i]);
            }
        }
        return Locale.ENGLISH;
    }

    /**
     * The game language name matching a device locale; English if none matches.
     */
    static String systemLanguage(Locale system) {
        // Parallel to CODES by index. The loop never reaches the duplicate pt and zh entries,
        // because those languages return above, and "no" covers the Norwegian code that the nb/nn
        // check does not.
        String[] language = {"en", "fr", "de", "it", "es", "sv", "fi", "nl", "da", "pt", "cs", "ja", "ko", "ru", "zh", "zh", "pl", "th", "no", "pt", "hu"};
        // Portuguese splits by country: pt-BR gives brazilian, while pt-PT or a bare pt gives
        // portuguese.
        if ("pt".equals(system.getLanguage())) {
            return "BR".equals(system.getCountry()) ? "brazilian" : "portuguese";
        }
        if ("zh".equals(system.getLanguage())) {
            // Traditional Chinese is chosen by the Hant script or by a TW, HK or MO country;
            // zh-CN, a bare zh or zh-Hans give schinese.
            return "Hant".equals(system.getScript()) || "TW".equals(system.getCountry())
                    || "HK".equals(system.getCountry()) || "MO".equals(system.getCountry()) ? "tchinese" : "schinese";
        }
        if ("nb".equals(system.getLanguage()) || "nn".equals(system.getLanguage())) {
            return "norwegian";
        }
        // The first match wins; a language with no entry, such as "ar", falls through to english.
        for (int i = 0; i < language.length; i++) {
            if (language[i].equals(system.getLanguage())) {
                return CODES[i];
            }
        }
        return "english";
    }

    /**
     * The minimal-graphics offer is for devices without arm64-v8a that were not asked yet.
     */
    static boolean wantsMinimalGraphicsOffer(String[] abis, boolean alreadyAsked) {
        // An answered question overrides everything, so once the flag exists this check never
        // wants the offer again.
        if (alreadyAsked) {
            return false;
        }
        // A null ABI list is treated like an empty one: no arm64-v8a is found, so the offer is
        // wanted.
        if (abis != null) {
            for (String abi : abis) {
                // Only arm64-v8a disqualifies; a list holding just other 64-bit ABIs still gets
                // the offer.
                if ("arm64-v8a".equals(abi)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The ETC2 variant is offered only when every condition holds and the
     * textures are not converted yet.
     */
    static boolean wantsEtc2Offer(boolean legacyPath, boolean etc2, boolean wideSubgroups,
            boolean heapFits, boolean alreadyConverted, boolean texturesPresent) {
        // All six inputs must agree. In offerEtc2 the first one is the full start-offer test, so
        // the ETC2 variant also needs an unanswered question on a device without arm64-v8a.
        return legacyPath && etc2 && wideSubgroups && heapFits
                && !alreadyConverted && texturesPresent;
    }

    /**
     * A flag file in the launcher directory under the app's files dir.
     */
    static File launcherFlag(Context context, String name) {
        // Creates the launcher directory on demand; the returned File only names the flag, and
        // callers test its existence with isFile().
        File dir = new File(context.getFilesDir(), "launcher");
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /**
     * Returns whether the asked flag is set; if the once flag exists, the asked
     * flag is removed instead and false is returned.
     */
    static boolean armMinimalGraphics(File asked, File once) {
        // The once flag takes precedence: asked is removed and the result is false. If that delete
        // succeeds, wantsStartOffer on the legacy path of a device without arm64-v8a wants the
        // offer again.
        if (once.isFile()) {
            if (asked.isFile()) {
                asked.delete();
            }
            return false;
        }
        // Without the once flag, the result is simply whether the question was answered.
        return asked.isFile();
    }

    /**
     * Stores the answer: the once flag follows the choice, then the asked flag
     * is written. Returns false if a flag could not be written or removed.
     */
    static boolean saveMinimalGraphicsAnswer(File asked, File once, boolean accept) {
        // Accept creates once if it is missing; writeFlag also returns true for an existing file,
        // so the isFile() test only skips the call.
        if (accept) {
            if (!once.isFile() && !writeFlag(once)) {
                return false;
            }
        } else if (once.isFile() && !once.delete()) {
            return false;
        }
        // asked is written last, so it exists only after once already matches the choice. On any
        // earlier failure asked stays absent and the question counts as unanswered; for example, a
        // failed once write leaves wantsStartOffer true at the next start.
        return asked.isFile() || writeFlag(asked);
    }

    /**
     * Writes a flag file through a synced temporary file that is then renamed into place.
     */
    private static boolean writeFlag(File target) {
        // An existing flag counts as written; its content is never checked.
        if (target.isFile()) {
            return true;
        }
        File dir = target.getParentFile();
        // A missing parent directory is created, and if that fails, false is returned before any
        // file is opened.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // The temporary name sits next to the target in the same directory, so the rename stays
        // within one directory.
        File partial = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(partial)) {
            // The content is a single byte; only the file's existence carries meaning.
            out.write('1');
            // sync() forces the byte to storage before the file becomes visible under the target
            // name.
            out.getFD().sync();
        } catch (IOException e) {
            // On a write or sync error, the temporary file is removed and the target is left
            // untouched.
            partial.delete();
            return false;
        }
        // If the rename fails, the temporary file is removed, and the result depends only on
        // whether the target exists by now, for example because it was created in the meantime.
        if (!partial.renameTo(target)) {
            partial.delete();
            return target.isFile();
        }
        return true;
    }

    /**
     * Column of the offer tables for a language tag; English for anything else.
     */
    private static int offerColumn(String gameCode) {
        // Maps language tags to table columns in the tables' order (en, ru, de, pl, ...), not the
        // order of CODES. Example: "pl" gives 3, and OFFER_TITLE[3] is the Polish title; "en", or
        // "pt" and "zh" without a suffix, fall to the default 0.
        switch (gameCode) {
            case "ru":
                return 1;
            case "de":
                return 2;
            case "pl":
                return 3;
            case "fr":
                return 4;
            case "it":
                return 5;
            case "es":
                return 6;
            case "sv":
                return 7;
            case "fi":
                return 8;
            case "nl":
                return 9;
            case "da":
                return 10;
            case "pt-BR":
                return 11;
            case "cs":
                return 12;
            case "ja":
                return 13;
            case "ko":
                return 14;
            case "zh-Hans":
                return 15;
            case "zh-Hant":
                return 16;
            case "th":
                return 17;
            case "nb":
                return 18;
            case "pt-PT":
                return 19;
            case "hu":
                return 20;
            default:
                return 0;
        }
    }

    /**
     * The start offer is shown on the legacy path of a device without 64-bit
     * support, until it has been answered.
     */
    private static boolean wantsStartOffer(Context context, String path) {
        // Three conditions must hold: the legacy path, no arm64-v8a among the device's 64-bit
        // ABIs, and no asked flag yet. launcherFlag runs on each check, so the launcher directory
        // is created as a side effect.
        return LEGACY.equals(path) && wantsMinimalGraphicsOffer(Build.SUPPORTED_64_BIT_ABIS,
                        launcherFlag(context, MINIMAL_GRAPHICS_ASKED).isFile());
    }

    @Override
    public String[] startOffer(Context context, String path) {
        // Null tells the caller that there is no offer.
        if (!wantsStartOffer(context, path)) {
            return null;
        }
        // Launch.language supplies the tag; any tag offerColumn does not list picks the English
        // column.
        int lang = offerColumn(Launch.language(context));
        // The caller reads the four entries by position: title, body, accept label, decline label.
        return new String[] {OFFER_TITLE[lang], OFFER_BODY[lang],
                OFFER_ACCEPT[lang], OFFER_DECLINE[lang]};
    }

    @Override
    public boolean startOfferAnswer(Context context, String path, boolean minimal) {
        // Other paths report success without touching any flag. On the legacy path the result is
        // that of saveMinimalGraphicsAnswer, so false means the answer was not recorded.
        return !LEGACY.equals(path) || saveMinimalGraphicsAnswer(
                launcherFlag(context, MINIMAL_GRAPHICS_ASKED),
                launcherFlag(context, MINIMAL_GRAPHICS_ONCE), minimal);
    }

    @Override
    public boolean offerEtc2(Context context, String path, boolean etc2, boolean wideSubgroups,
            boolean heapFits, boolean alreadyConverted, boolean texturesPresent) {
        // The start-offer test is passed as wantsEtc2Offer's first argument, so a legacy path
        // whose question is already answered gets no ETC2 offer.
        return wantsEtc2Offer(wantsStartOffer(context, path), etc2, wideSubgroups, heapFits,
                alreadyConverted, texturesPresent);
    }

    @Override
    public String[] startOfferEtc2(Context context, String path) {
        if (!wantsStartOffer(context, path)) {
            return null;
        }
        int lang = offerColumn(Launch.language(context));
        // Five entries by position: title, body, continue label, the minimal-graphics title in the
        // same language, and the texture conversion label.
        return new String[] {ETC2_TITLE[lang], ETC2_BODY[lang],
                ETC2_CONTINUE[lang], OFFER_TITLE[lang], ETC2_TEXTURES[lang]};
    }

    /**
     * Moves older settings into the launcher options: the upscaler, the FPS
     * counter from the controls store, and the game language written to
     * external storage.
     */
    @Override
    public void migrate(Context context) {
        // The upscaler migration runs first and for every activity, before the controls store is
        // read.
        PortOptions.migrateUpscaler(context);
        // The store is opened by name rather than through the controls field, so this works even
        // if initControls has not run.
        SharedPreferences legacy = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        // Only a stored true is carried over; false or a missing key adopts nothing.
        if (legacy.getBoolean("show_fps", false)) {
            Launch.adopt(context, Collections.singletonMap("option.fps_counter", "1"));
        }
        // The exact class name is compared, so only that activity stops here: it keeps the
        // upscaler and FPS steps but never reads the language file.
        if (context.getClass().getName().equals("org.elranix.port.CastawayActivity")) {
            return;
        }
        // The file is read from external storage, and its text is trimmed before matching.
        File language = new File(Environment.getExternalStorageDirectory(), "Sims2/userdata/language.txt");
        String code = TouchLayer.readText(language).trim();
        // Unlike gameLocale, the match is exact and case-sensitive, and slot numbers are not
        // accepted: "russian" is adopted, but "Russian" or "16" are not.
        for (String known : CODES) {
            if (known.equals(code)) {
                Launch.adopt(context, Collections.singletonMap("option.game_language", known));
                // Stops after the first match; CODES holds no duplicates, so at most one value is
                // adopted.
                break;
            }
        }
    }

    @Override
    public View optionEditor(Context context, String key) {
        // Only the ts2_extender key gets a custom editor view; any other key gets null.
        return "ts2_extender".equals(key) ? ExtenderSettings.button(context) : null;
    }

    @Override
    public boolean optionResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every activity result is handed to ExtenderSettings, and its return value decides
        // whether the result counts as handled.
        return ExtenderSettings.importResult(activity, requestCode, resultCode, data);
    }
}
