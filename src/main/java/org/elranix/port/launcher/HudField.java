/*
 * Describes the rows of a performance HUD as enum constants, each carrying a fixed-position array
 * of translated titles and a single bit derived from its declaration order. A set of enabled rows
 * is an int mask in which a row is on when its bit is set, and in tests one row against such a
 * mask. mask builds that set from a Properties object, falling back to a default chosen from a
 * legacy value and an older FPS counter option. read does the same after loading the "choices"
 * properties through State.
 */
package org.elranix.port.launcher;

import android.content.Context;

import java.util.Properties;

/** the perf HUD rows, each with its localized titles and one bit in the saved mask */
enum HudField {
    /**
     * Every constant passes 21 titles, and as the strings show, one position holds the same
     * language in every row, so a single index reads a consistent column; adding a language means
     * appending one string at the same position to all fifteen constants.
     */
    GRAPH("FPS graph", "График FPS", "FPS-Diagramm", "Wykres FPS", "Graphique FPS", "Grafico FPS",
            "Gráfico de FPS", "FPS-diagram", "FPS-kaavio", "FPS-grafiek", "FPS-graf", "Gráfico de FPS",
            "Graf FPS", "FPSグラフ", "FPS 그래프", "帧率图表", "幀率圖表", "กราฟ FPS", "FPS-graf", "Gráfico de FPS", "FPS-grafikon"),
    RANGE("Min / max frame time (ms)", "Мин. / макс. время кадра (мс)", "Min. / max. Bildzeit (ms)",
            "Min. / maks. czas klatki (ms)", "Temps d’image min. / max. (ms)", "Tempo fotogramma min. / max. (ms)",
            "Tiempo de fotograma mín. / máx. (ms)", "Minsta / längsta bildtid (ms)", "Lyhin / pisin ruutuaika (ms)",
            "Min. / max. frametijd (ms)", "Min. / maks. billedtid (ms)", "Tempo de quadro mín. / máx. (ms)",
            "Min. / max. doba snímku (ms)", "最小・最大フレーム時間（ms）", "최소 / 최대 프레임 시간(ms)", "最短 / 最长帧耗时（ms）",
            "最短 / 最長影格時間（ms）", "เวลาเฟรมต่ำสุด / สูงสุด (ms)", "Min. / maks. bildetid (ms)",
            "Tempo de fotograma mín. / máx. (ms)", "Min. / max. képkockaidő (ms)"),
    CPU("Processor", "Процессор", "Prozessor", "Procesor", "Processeur", "Processore", "Procesador", "Processor",
            "Suoritin", "Processor", "Processor", "Processador", "Procesor", "プロセッサー", "프로세서", "处理器",
            "處理器", "หน่วยประมวลผล", "Prosessor", "Processador", "Processzor"),
    CLOCK("CPU frequencies", "Частоты процессора", "CPU-Takt", "Taktowanie CPU", "Fréquences du processeur",
            "Frequenze CPU", "Frecuencias de la CPU", "CPU-frekvenser", "Suorittimen kellotaajuudet", "CPU-frequenties",
            "CPU-frekvenser", "Frequências da CPU", "Frekvence procesoru", "CPUの動作周波数", "CPU 주파수", "CPU 频率",
            "CPU 頻率", "ความถี่ CPU", "Prosessorfrekvenser", "Frequências do CPU", "CPU-órajelek"),
    LOAD("CPU load and busiest threads", "Загрузка CPU и активные потоки", "CPU-Last und aktive Threads",
            "Obciążenie CPU i aktywne wątki", "Charge CPU et threads les plus actifs", "Carico CPU e thread più attivi",
            "Carga de CPU e hilos más activos", "CPU-belastning och mest aktiva trådar",
            "Suorittimen kuorma ja aktiivisimmat säikeet", "CPU-belasting en actiefste threads",
            "CPU-belastning og mest aktive tråde", "Carga da CPU e threads mais ativas", "Vytížení procesoru a nejaktivnější vlákna",
            "CPU負荷と最も稼働しているスレッド", "CPU 부하 및 가장 활발한 스레드", "CPU 负载及最活跃的线程", "CPU 負載及最活躍的執行緒",
            "โหลด CPU และเธรดที่ทำงานมากที่สุด", "CPU-belastning og mest aktive tråder",
            "Carga do CPU e linhas de execução mais ativas", "CPU-terhelés és a legaktívabb szálak"),
    CPU_TEMP("CPU temperature", "Температура CPU", "CPU-Temperatur", "Temperatura CPU", "Température du processeur",
            "Temperatura CPU", "Temperatura de la CPU", "CPU-temperatur", "Suorittimen lämpötila", "CPU-temperatuur",
            "CPU-temperatur", "Temperatura da CPU", "Teplota procesoru", "CPU温度", "CPU 온도", "CPU 温度", "CPU 溫度",
            "อุณหภูมิ CPU", "CPU-temperatur", "Temperatura do CPU", "CPU-hőmérséklet"),
    GPU("Graphics processor", "Графический процессор", "Grafikprozessor", "Procesor graficzny", "Processeur graphique",
            "Processore grafico", "Procesador gráfico", "Grafikprocessor", "Grafiikkasuoritin", "Grafische processor",
            "Grafikprocessor", "Processador gráfico", "Grafický procesor", "グラフィックスプロセッサー", "그래픽 프로세서",
            "图形处理器", "圖形處理器", "หน่วยประมวลผลกราฟิก", "Grafikkprosessor", "Processador gráfico",
            "Grafikus processzor"),
    DRIVER("Graphics driver", "Драйвер графики", "Grafiktreiber", "Sterownik graficzny", "Pilote graphique",
            "Driver grafico", "Controlador gráfico", "Grafikdrivrutin", "Grafiikka-ajuri", "Grafisch stuurprogramma",
            "Grafikdriver", "Driver gráfico", "Ovladač grafiky", "グラフィックスドライバー", "그래픽 드라이버",
            "图形驱动程序", "圖形驅動程式", "ไดรเวอร์กราฟิก", "Grafikkdriver", "Controlador gráfico",
            "Grafikus illesztőprogram"),
    API("Renderer and API version", "Рендерер и версия API", "Renderer und API-Version",
            "Renderer i wersja API", "Moteur de rendu et version de l’API", "Motore di rendering e versione API",
            "Motor de renderizado y versión de API", "Renderare och API-version", "Renderöijä ja API-versio",
            "Renderer en API-versie", "Renderingsmotor og API-version", "Renderizador e versão da API",
            "Vykreslování a verze API", "レンダラーとAPIバージョン", "렌더러 및 API 버전", "渲染器及 API 版本",
            "算繪引擎及 API 版本", "ตัวเรนเดอร์และเวอร์ชัน API", "Gjengiver og API-versjon",
            "Motor de renderização e versão da API", "Renderelő és API-verzió"),
    GPU_TEMP("GPU temperature", "Температура GPU", "GPU-Temperatur", "Temperatura GPU", "Température du GPU",
            "Temperatura GPU", "Temperatura de la GPU", "GPU-temperatur", "Grafiikkasuorittimen lämpötila",
            "GPU-temperatuur", "GPU-temperatur", "Temperatura da GPU", "Teplota GPU", "GPU温度", "GPU 온도", "GPU 温度",
            "GPU 溫度", "อุณหภูมิ GPU", "GPU-temperatur", "Temperatura do GPU", "GPU-hőmérséklet"),
    RAM("Memory usage", "Использование памяти", "Speicherbelegung", "Użycie pamięci", "Utilisation de la mémoire",
            "Uso della memoria", "Uso de memoria", "Minnesanvändning", "Muistin käyttö", "Geheugengebruik",
            "Hukommelsesforbrug", "Uso de memória", "Využití paměti", "メモリ使用量", "메모리 사용량", "内存用量", "記憶體用量",
            "การใช้หน่วยความจำ", "Minnebruk", "Utilização de memória", "Memóriahasználat"),
    THERMAL("Thermal status and game mode", "Нагрев и игровой режим", "Thermostatus und Spielmodus",
            "Stan termiczny i tryb gry", "État thermique et mode jeu", "Stato termico e modalità gioco",
            "Estado térmico y modo de juego", "Termisk status och speläge", "Lämpötila ja pelitila",
            "Thermische status en gamemodus", "Termisk status og spiltilstand", "Estado térmico e modo de jogo",
            "Tepelný stav a herní režim", "温度状態とゲームモード", "발열 상태 및 게임 모드", "温控状态及游戏模式", "溫控狀態及遊戲模式",
            "สถานะความร้อนและโหมดเกม", "Termisk status og spillmodus", "Estado térmico e modo de jogo",
            "Hőállapot és játékmód"),
    BATTERY("Battery level and temperature", "Заряд и температура батареи", "Akkustand und Temperatur",
            "Poziom i temperatura baterii", "Niveau et température de la batterie", "Livello e temperatura della batteria",
            "Nivel y temperatura de la batería", "Batterinivå och temperatur", "Akun varaustaso ja lämpötila",
            "Batterijniveau en temperatuur", "Batteriniveau og temperatur", "Nível e temperatura da bateria",
            "Úroveň nabití a teplota baterie", "バッテリー残量と温度", "배터리 잔량 및 온도", "电池电量及温度", "電池電量及溫度",
            "ระดับแบตเตอรี่และอุณหภูมิ", "Batterinivå og temperatur", "Nível e temperatura da bateria",
            "Akkumulátortöltöttség és -hőmérséklet"),
    POWER("Battery power (W)", "Мощность батареи (Вт)", "Akkuleistung (W)", "Moc baterii (W)", "Puissance de la batterie (W)",
            "Potenza della batteria (W)", "Potencia de la batería (W)", "Batterieffekt (W)", "Akun teho (W)",
            "Batterijvermogen (W)", "Batterieffekt (W)", "Potência da bateria (W)", "Výkon baterie (W)",
            "バッテリー電力（W）", "배터리 전력(W)", "电池功率（W）", "電池功率（W）", "กำลังไฟแบตเตอรี่ (W)", "Batterieffekt (W)",
            "Potência da bateria (W)", "Akkumulátor teljesítménye (W)"),
    SCREEN("Display, refresh rate and FPS limit", "Экран, частота и лимит FPS",
            "Display, Frequenz und FPS-Limit", "Ekran, odświeżanie i limit FPS",
            "Écran, fréquence de rafraîchissement et limite FPS", "Schermo, frequenza di aggiornamento e limite FPS",
            "Pantalla, frecuencia de actualización y límite de FPS", "Skärm, uppdateringsfrekvens och FPS-gräns",
            "Näyttö, virkistystaajuus ja FPS-raja", "Scherm, vernieuwingsfrequentie en FPS-limiet",
            "Skærm, opdateringsfrekvens og FPS-grænse", "Tela, taxa de atualização e limite de FPS",
            "Displej, obnovovací frekvence a limit FPS", "ディスプレイ、リフレッシュレート、FPS上限",
            "디스플레이, 주사율 및 FPS 제한", "屏幕、刷新率及帧率上限", "螢幕、更新率及幀率上限",
            "จอภาพ อัตรารีเฟรช และขีดจำกัด FPS", "Skjerm, oppdateringsfrekvens og FPS-grense",
            "Ecrã, taxa de atualização e limite de FPS", "Kijelző, képfrissítés és FPS-korlát");

    /**
     * Holds the array the varargs constructor receives; nothing here bounds-checks it, so reading
     * an index past 20 throws ArrayIndexOutOfBoundsException.
     */
    final String[] title;

    /**
     * Varargs keeps each constant's declaration a flat list of titles; the count is not checked,
     * so a constant given fewer strings fails only when a missing index is read.
     */
    HudField(String... title) {
        this.title = title;
    }

    /**
     * The bit comes from declaration position, so GRAPH is 1, RANGE 2, CPU 4 and SCREEN, the
     * fifteenth, 16384; reordering constants or inserting one before existing ones shifts bits and
     * makes saved masks turn on different rows, and the scheme only fits 31 rows before 1 << 31
     * turns the int negative.
     */
    final int bit = 1 << ordinal();

    /**
     * Tests just this row's bit, ignoring all others; with flags 3, GRAPH and RANGE report true
     * while CPU, bit 4, reports false, and flags 0 turns every row off.
     */
    boolean in(int flags) {
        return (flags & bit) != 0;
    }

    /**
     * Property name under which the row mask is stored and looked up by mask.
     */
    static final String KEY = "hud.rows";
    /**
     * Mask of the two frame-timing rows, 1 | 2 = 3, used as the default when only the old FPS
     * counter option was on.
     */
    static final int FRAMES = GRAPH.bit | RANGE.bit;
    /**
     * One bit per constant: with fifteen rows it is (1 << 15) - 1 = 32767; it is evaluated after
     * the constants exist, so values() already has its full length, and it grows by itself when a
     * row is appended.
     */
    static final int ALL = (1 << values().length) - 1;

    /** reads the row mask; without a saved one, all rows for legacy "2", the frame rows if the old FPS counter was on */
    static int mask(Properties cfg, String legacy) {
        // Legacy "2" wins over the FPS counter option; a null or any other legacy value falls
        // through to the option check, where only the exact string "1" yields FRAMES, and anything
        // else gives 0, no rows.
        int def = "2".equals(legacy) ? ALL
                : "1".equals(cfg.getProperty("option.fps_counter")) ? FRAMES
                : 0;
        // def is the value handed to State.getLong for KEY; the long result is narrowed to int,
        // and the AND with ALL clears bits past the last row, so a stored 65535 reads as 32767 and
        // a stored -1 also becomes 32767.
        return (int) State.getLong(cfg, KEY, def) & ALL;
    }

    /**
     * Loads the "choices" properties through State and derives the mask from them, so it applies
     * the same key, defaults and trimming as mask; legacy is passed through unchanged.
     */
    static int read(Context ctx, String legacy) {
        return mask(State.read(ctx, "choices"), legacy);
    }
}
