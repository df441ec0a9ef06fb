/*
 * Works out which vendor's game manager the device has, from the manufacturer and build
 * incremental, then supplies localized text about that manager and tries to launch it. vendor()
 * maps the manufacturer to one of the int codes, and system, tool, advice and way all switch on
 * that code; the language argument is an index into parallel string lists read through pick. open
 * walks STEPS numbered attempts: it asks way for an intent, asks refusal whether the resolved
 * activity can be started, and launches the first one that passes. due gates a one-time notice on
 * a process-wide flag that callers set through shown(), plus a stored opt-out that the two never
 * methods read and write.
 */
package org.elranix.port.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Detects the vendor's game manager and tells the user how to add the
 * game to it, or opens it directly where possible.
 */
final class HyperOs {

	/**
	 * Vendor codes returned by vendor(); every switch below falls to its default for NONE or for
	 * any unlisted value, giving an empty string, null or no intent.
	 */
	static final int NONE = 0;
	static final int XIAOMI = 1;
	static final int SAMSUNG = 2;
	static final int OPLUS = 3;
	static final int VIVO = 4;
	static final int HONOR = 5;

	/**
	 * Number of ways {@link #open(Activity)} tries.
	 */
	static final int STEPS = 4;

	private static final Pattern VERSION =
			Pattern.compile( "^OS\\d+\\.\\d+" );

	/**
	 * Package that every Xiaomi step targets, by setPackage, by class name or through its launch
	 * intent.
	 */
	static final String SECURITY = "com.miui.securitycenter";
	/**
	 * Activity class inside SECURITY; only the explicit-component step uses it.
	 */
	static final String GAME_TURBO_MAIN =
			"com.miui.gamebooster.ui.GameBoosterMainActivity";
	/**
	 * Action that steps 0 and 1 resolve within SECURITY.
	 */
	static final String GAME_TURBO =
			"com.miui.gamebooster.action.ACCESS_MAINACTIVITY";
	/**
	 * Package whose launch intent is the only Samsung way, used at step 3.
	 */
	static final String GAMING_HUB = "com.samsung.android.game.gamehome";
	/**
	 * Package for both OPLUS ways: step 2 restricts the action below to it, and step 3 uses its
	 * launch intent.
	 */
	static final String GAME_ASSISTANT = "com.oplus.games";
	static final String GAME_ASSISTANT_MAIN =
			"com.oplus.games.action.desktop.space.main";

	/**
	 * Entry-way value passed to Game Turbo under {@link #ENTRY}.
	 */
	static final String ADD_GAMES = "00009";

	/**
	 * Extra key under which step 0 sends ADD_GAMES; step 1 sends the same action without it.
	 */
	static final String ENTRY = "track_gamebooster_enter_way";

	/**
	 * Preference key for the notice's "don't show again" choice.
	 */
	static final String NEVER = "hyperos.notice.never";

	/**
	 * Set once the notice has been shown in this process.
	 */
	private static boolean shown;

	/**
	 * Holds only static members and is never instantiated.
	 */
	private HyperOs() {
	}

	/**
	 * {@link #NONE} also when the manufacturer is null.
	 */
	static int vendor( String manufacturer, String version ) {

		// Guards the toLowerCase call below, which would throw on null.
		if ( manufacturer == null )
			return NONE;
		String oem = manufacturer.toLowerCase( Locale.ROOT );
		// Xiaomi counts only when a HyperOS version is detected.
		if ( "xiaomi".equals( oem ) )
			return detected( manufacturer, version ) ? XIAOMI : NONE;
		if ( "samsung".equals( oem ) )
			return SAMSUNG;
		// Realme, OPPO and OnePlus share one code, so way and tool treat them alike; only system
		// tells them apart, by brand.
		if ( "realme".equals( oem ) || "oppo".equals( oem )
				|| "oneplus".equals( oem ) )
			return OPLUS;
		// vivo and iQOO share one code, and system tells them apart by brand. way has no step for
		// this code, so open always returns false for it.
		if ( "vivo".equals( oem ) || "iqoo".equals( oem ) )
			return VIVO;
		// Honor also gets names and advice but no way step.
		if ( "honor".equals( oem ) )
			return HONOR;
		// Any manufacturer not listed yields NONE, which makes due() false.
		return NONE;
	}

	/**
	 * Applies the mapping to the running device's manufacturer and build incremental; the result
	 * is recomputed on each call and not cached.
	 */
	static int vendor() {
		return vendor( Build.MANUFACTURER, Build.VERSION.INCREMENTAL );
	}

	/**
	 * The vendor's system name for the given brand, or an empty string
	 * for an unknown vendor.
	 */
	static String system( int vendor, String brand ) {

		// The brand matters only for OPLUS and VIVO. It is compared case-insensitively, so a null
		// brand falls through to the default names ColorOS and vivo.
		switch ( vendor ) {
			case XIAOMI:
				return "HyperOS";
			case SAMSUNG:
				return "One UI";
			case OPLUS:
				// The realme check runs before OnePlus; any other OPLUS brand, such as oppo, gets
				// ColorOS.
				if ( "realme".equalsIgnoreCase( brand ) )
					return "realme UI";
				if ( "OnePlus".equalsIgnoreCase( brand ) )
					return "OxygenOS";
				return "ColorOS";
			case VIVO:
				return "iQOO".equalsIgnoreCase( brand )? "iQOO" : "vivo";
			case HONOR:
				return "MagicOS";
			default:
				return "";
		}
	}

	/**
	 * The name of the vendor's game manager in the given language, or
	 * {@code null} when there is none to name.
	 */
	static String tool( int vendor, int language ) {

		// Xiaomi returns a fixed name without pick, and Samsung passes pick a single entry, so
		// both ignore the language index.
		switch ( vendor ) {
			case XIAOMI:
				return "Game Turbo";
			case SAMSUNG:
				return pick( language, "Gaming Hub" );
			case OPLUS:
				// Twenty-one names with index 0 in English; an index of 21 or more, or below 0,
				// falls back to Game Assistant through pick.
				return pick( language,
						"Game Assistant",
						"Мастер игр",
						"Spielassistent",
						"Asystent gier",
						"Assistant de jeu",
						"Assistente giochi",
						"Asistente de juegos",
						"Spelassistent",
						"Peliavustaja",
						"Game-assistent",
						"Spilassistent",
						"Assistente de jogos",
						"Herní asistent",
						"ゲームアシスタント",
						"게임 어시스턴트",
						"游戏助手",
						"遊戲助理",
						"ผู้ช่วยเกม",
						"Spillassistent",
						"Assistente de jogos",
						"Játékasszisztens" );
			default:
				// Null for VIVO, HONOR and NONE, the same codes for which way() never yields an
				// intent, so open() never writes a null tool name into a log line.
				return null;
		}
	}

	/**
	 * How to add the game to the vendor's game manager, in the given
	 * language, or an empty string for an unknown vendor.
	 */
	static String advice( int vendor, int language ) {

		// Each vendor's list has 21 entries in the same language order as the OPLUS names in
		// tool(), so one index selects matching text across both methods.
		switch ( vendor ) {
			case XIAOMI:
				return pick( language,
						"add it to Game Turbo (Security app → Game Turbo "
								+ "→ add game) and restart the game.",
						"добавьте её в Game Turbo (приложение «Безопасность» "
								+ "→ Game Turbo → добавить игру) и перезапустите "
								+ "игру.",
						"fügen Sie es zu Game Turbo hinzu (App „Sicherheit“ "
								+ "→ Game Turbo → Spiel hinzufügen) und starten "
								+ "Sie das Spiel neu.",
						"dodaj ją do Game Turbo (aplikacja „Bezpieczeństwo” "
								+ "→ Game Turbo → dodaj grę) i uruchom grę ponownie.",
						"ajoutez le jeu à Game Turbo (application Sécurité → "
								+ "Game Turbo → Ajouter un jeu), puis relancez-le.",
						"aggiungi il gioco a Game Turbo (app Sicurezza → "
								+ "Game Turbo → Aggiungi gioco), quindi riavvialo.",
						"añade el juego a Game Turbo (app Seguridad → "
								+ "Game Turbo → Añadir juego) y reinícialo.",
						"lägg till spelet i Game Turbo (appen Säkerhet → "
								+ "Game Turbo → Lägg till spel) och starta om spelet.",
						"lisää peli Game Turboon (Suojaus-sovellus → Game Turbo "
								+ "→ Lisää peli) ja käynnistä peli uudelleen.",
						"voeg de game toe aan Game Turbo (app Beveiliging → "
								+ "Game Turbo → Game toevoegen) en start de game opnieuw.",
						"føj spillet til Game Turbo (appen Sikkerhed → "
								+ "Game Turbo → Tilføj spil), og genstart spillet.",
						"adicione o jogo ao Game Turbo (app Segurança → "
								+ "Game Turbo → Adicionar jogo) e reinicie o jogo.",
						"přidejte hru do Game Turbo (aplikace Zabezpečení → "
								+ "Game Turbo → Přidat hru) a spusťte ji znovu.",
						"Game Turboにゲームを追加し（セキュリティアプリ → "
								+ "Game Turbo → ゲームを追加）、ゲームを再起動してください。",
						"Game Turbo에 게임을 추가한 뒤(보안 앱 → "
								+ "Game Turbo → 게임 추가) 게임을 다시 시작하세요.",
						"将游戏添加到 Game Turbo（手机管家 → Game Turbo → "
								+ "添加游戏），然后重启游戏。",
						"將遊戲加入 Game Turbo（安全中心 → Game Turbo → "
								+ "新增遊戲），然後重新啟動遊戲。",
						"เพิ่มเกมใน Game Turbo (แอปความปลอดภัย → "
								+ "Game Turbo → เพิ่มเกม) แล้วเริ่มเกมใหม่",
						"legg til spillet i Game Turbo (appen Sikkerhet → "
								+ "Game Turbo → Legg til spill) og start spillet på nytt.",
						"adicione o jogo ao Game Turbo (aplicação Segurança → "
								+ "Game Turbo → Adicionar jogo) e reinicie o jogo.",
						"add hozzá a játékot a Game Turbo szolgáltatáshoz "
								+ "(Biztonság alkalmazás → Game Turbo → Játék "
								+ "hozzáadása), majd indítsd újra a játékot." );
			// The Samsung text adds a second step, choosing a Game Booster profile, before the
			// restart.
			case SAMSUNG:
				return pick( language,
						"add it to Gaming Hub (Gaming Hub → ⋮ → add games), "
								+ "select the performance profile in Game Booster "
								+ "and restart the game.",
						"добавьте её в Gaming Hub (Gaming Hub → ⋮ → добавить "
								+ "игры), выберите в Game Booster профиль "
								+ "производительности и перезапустите игру.",
						"fügen Sie es zu Gaming Hub hinzu (Gaming Hub → ⋮ "
								+ "→ Spiele hinzufügen), wählen Sie in Game "
								+ "Booster das Leistungsprofil und starten Sie "
								+ "das Spiel neu.",
						"dodaj ją do Gaming Hub (Gaming Hub → ⋮ → dodaj gry), "
								+ "wybierz w Game Booster profil wydajności i "
								+ "uruchom grę ponownie.",
						"ajoutez le jeu à Gaming Hub (Gaming Hub → ⋮ → "
								+ "Ajouter des jeux), sélectionnez le profil "
								+ "de performances dans Game Booster, puis "
								+ "relancez le jeu.",
						"aggiungi il gioco a Gaming Hub (Gaming Hub → ⋮ "
								+ "→ Aggiungi giochi), seleziona il profilo "
								+ "prestazioni in Game Booster e riavvia il "
								+ "gioco.",
						"añade el juego a Gaming Hub (Gaming Hub → ⋮ → "
								+ "Añadir juegos), selecciona el perfil de "
								+ "rendimiento en Game Booster y reinicia el "
								+ "juego.",
						"lägg till spelet i Gaming Hub (Gaming Hub → ⋮ → "
								+ "Lägg till spel), välj prestandaprofilen i "
								+ "Game Booster och starta om spelet.",
						"lisää peli Gaming Hubiin (Gaming Hub → ⋮ → "
								+ "Lisää pelejä), valitse suorituskykyprofiili "
								+ "Game Boosterissa ja käynnistä peli uudelleen.",
						"voeg de game toe aan Gaming Hub (Gaming Hub → ⋮ → "
								+ "Games toevoegen), kies het prestatieprofiel "
								+ "in Game Booster en start de game opnieuw.",
						"føj spillet til Gaming Hub (Gaming Hub → ⋮ → "
								+ "Tilføj spil), vælg ydelsesprofilen i Game "
								+ "Booster, og genstart spillet.",
						"adicione o jogo ao Gaming Hub (Gaming Hub → ⋮ → "
								+ "Adicionar jogos), selecione o perfil de "
								+ "desempenho no Game Booster e reinicie o jogo.",
						"přidejte hru do Gaming Hubu (Gaming Hub → ⋮ → "
								+ "Přidat hry), v Game Boosteru vyberte profil "
								+ "výkonu a spusťte hru znovu.",
						"Gaming Hubにゲームを追加し（Gaming Hub → ⋮ → "
								+ "ゲームを追加）、Game Boosterでパフォーマンスプロファイルを"
								+ "選んでゲームを再起動してください。",
						"Gaming Hub에 게임을 추가하고(Gaming Hub → ⋮ → "
								+ "게임 추가), Game Booster에서 성능 프로필을 "
								+ "선택한 뒤 게임을 다시 시작하세요.",
						"将游戏添加到 Gaming Hub（Gaming Hub → ⋮ → "
								+ "添加游戏），在 Game Booster 中选择性能配置，"
								+ "然后重启游戏。",
						"將遊戲加入 Gaming Hub（Gaming Hub → ⋮ → 新增遊戲），"
								+ "在 Game Booster 中選取效能設定，再重新啟動遊戲。",
						"เพิ่มเกมใน Gaming Hub (Gaming Hub → ⋮ → เพิ่มเกม) "
								+ "เลือกโปรไฟล์ประสิทธิภาพใน Game Booster แล้ว"
								+ "เริ่มเกมใหม่",
						"legg til spillet i Gaming Hub (Gaming Hub → ⋮ → "
								+ "Legg til spill), velg ytelsesprofilen i Game "
								+ "Booster og start spillet på nytt.",
						"adicione o jogo ao Gaming Hub (Gaming Hub → ⋮ → "
								+ "Adicionar jogos), selecione o perfil de "
								+ "desempenho no Game Booster e reinicie o jogo.",
						"add hozzá a játékot a Gaming Hubhoz (Gaming Hub "
								+ "→ ⋮ → Játékok hozzáadása), válaszd ki a "
								+ "teljesítményprofilt a Game Boosterben, "
								+ "majd indítsd újra a játékot." );
			// The OPLUS text names the manager in the same language as the matching tool() entry,
			// so it reads consistently when shown next to it.
			case OPLUS:
				return pick( language,
						"add it to Game Assistant (Game Assistant → "
								+ "Add games), turn on GT mode or Pro Gamer "
								+ "mode there and restart the game.",
						"добавьте её в «Мастер игр» («Мастер игр» → "
								+ "«Добавить игры»), включите там «Режим GT» "
								+ "или «игровой режим Pro» и перезапустите "
								+ "игру.",
						"fügen Sie es zum Spielassistenten hinzu (Spielassistent "
								+ "→ „Spiele hinzufügen“), schalten Sie dort den "
								+ "GT-Modus oder den Pro Gamer-Modus ein und starten "
								+ "Sie das Spiel neu.",
						"dodaj ją do Asystenta gier (Asystent gier → „Dodaj gry”), "
								+ "włącz tam Tryb GT lub Tryb Pro Gamer i uruchom "
								+ "grę ponownie.",
						"ajoutez le jeu à l’Assistant de jeu (Assistant de jeu → "
								+ "Ajouter des jeux), activez le mode GT ou Pro Gamer, "
								+ "puis relancez le jeu.",
						"aggiungi il gioco all’Assistente giochi (Assistente giochi → "
								+ "Aggiungi giochi), attiva la modalità GT o Pro Gamer e "
								+ "riavvia il gioco.",
						"añade el juego al Asistente de juegos (Asistente de juegos → "
								+ "Añadir juegos), activa el modo GT o Pro Gamer y "
								+ "reinicia el juego.",
						"lägg till spelet i Spelassistent (Spelassistent → "
								+ "Lägg till spel), aktivera GT-läget eller "
								+ "Pro Gamer-läget och starta om spelet.",
						"lisää peli Peliavustajaan (Peliavustaja → Lisää pelejä), "
								+ "ota GT-tila tai Pro Gamer -tila käyttöön ja käynnistä peli uudelleen.",
						"voeg de game toe aan de Game-assistent (Game-assistent → "
								+ "Games toevoegen), schakel de GT-modus of Pro Gamer-modus in en start de game opnieuw.",
						"føj spillet til Spilassistent (Spilassistent → Tilføj spil), "
								+ "slå GT-tilstand eller Pro Gamer-tilstand til, og genstart spillet.",
						"adicione o jogo ao Assistente de jogos (Assistente de jogos → "
								+ "Adicionar jogos), ative o modo GT ou Pro Gamer e "
								+ "reinicie o jogo.",
						"přidejte hru do Herního asistenta (Herní asistent → Přidat hry), "
								+ "zapněte režim GT nebo Pro Gamer a spusťte hru znovu.",
						"ゲームアシスタントにゲームを追加し（ゲームアシスタント → "
								+ "ゲームを追加）、GTモードまたはPro Gamerモードを"
								+ "有効にしてゲームを再起動してください。",
						"게임 어시스턴트에 게임을 추가하고(게임 어시스턴트 → 게임 추가), "
								+ "GT 모드 또는 Pro Gamer 모드를 켠 뒤 게임을 다시 시작하세요.",
						"将游戏添加到游戏助手（游戏助手 → 添加游戏），开启 GT 模式或 "
								+ "Pro Gamer 模式，然后重启游戏。",
						"將遊戲加入遊戲助理（遊戲助理 → 新增遊戲），開啟 GT 模式或 "
								+ "Pro Gamer 模式，再重新啟動遊戲。",
						"เพิ่มเกมในผู้ช่วยเกม (ผู้ช่วยเกม → เพิ่มเกม) "
								+ "เปิดโหมด GT หรือโหมด Pro Gamer แล้วเริ่มเกมใหม่",
						"legg til spillet i Spillassistent (Spillassistent → "
								+ "Legg til spill), slå på GT-modus eller Pro Gamer-modus "
								+ "og start spillet på nytt.",
						"adicione o jogo ao Assistente de jogos (Assistente de jogos → "
								+ "Adicionar jogos), ative o modo GT ou Pro Gamer e reinicie o jogo.",
						"add hozzá a játékot a Játékasszisztenshez (Játékasszisztens → "
								+ "Játékok hozzáadása), kapcsold be a GT vagy a Pro Gamer módot, "
								+ "majd indítsd újra a játékot." );
			// The vivo text gives a settings path only, since way() offers no intent for this
			// vendor.
			case VIVO:
				return pick( language,
						"add it to Ultra Game Mode (Settings → "
								+ "Ultra Game Mode → add game) and restart "
								+ "the game.",
						"добавьте её в Ultra Game Mode (Настройки → "
								+ "Ultra Game Mode → добавить игру) и "
								+ "перезапустите игру.",
						"fügen Sie es zum Ultra Game Mode hinzu "
								+ "(Einstellungen → Ultra Game Mode → "
								+ "Spiel hinzufügen) und starten Sie das Spiel neu.",
						"dodaj ją do Ultra Game Mode (Ustawienia → "
								+ "Ultra Game Mode → dodaj grę) i uruchom "
								+ "grę ponownie.",
						"ajoutez le jeu à Ultra Game Mode (Paramètres "
								+ "→ Ultra Game Mode → Ajouter un jeu), "
								+ "puis relancez-le.",
						"aggiungi il gioco a Ultra Game Mode "
								+ "(Impostazioni → Ultra Game Mode → "
								+ "Aggiungi gioco), quindi riavvialo.",
						"añade el juego a Ultra Game Mode (Ajustes "
								+ "→ Ultra Game Mode → Añadir juego) "
								+ "y reinícialo.",
						"lägg till spelet i Ultra Game Mode "
								+ "(Inställningar → Ultra Game Mode → "
								+ "Lägg till spel) och starta om spelet.",
						"lisää peli Ultra Game Modeen (Asetukset → "
								+ "Ultra Game Mode → Lisää peli) ja "
								+ "käynnistä peli uudelleen.",
						"voeg de game toe aan Ultra Game Mode "
								+ "(Instellingen → Ultra Game Mode → "
								+ "Game toevoegen) en start de game opnieuw.",
						"føj spillet til Ultra Game Mode "
								+ "(Indstillinger → Ultra Game Mode → "
								+ "Tilføj spil), og genstart spillet.",
						"adicione o jogo ao Ultra Game Mode "
								+ "(Configurações → Ultra Game Mode → "
								+ "Adicionar jogo) e reinicie o jogo.",
						"přidejte hru do Ultra Game Mode "
								+ "(Nastavení → Ultra Game Mode → "
								+ "Přidat hru) a spusťte ji znovu.",
						"Ultra Game Modeにゲームを追加し（設定 → "
								+ "Ultra Game Mode → ゲームを追加）、"
								+ "ゲームを再起動してください。",
						"Ultra Game Mode에 게임을 추가한 뒤(설정 → "
								+ "Ultra Game Mode → 게임 추가) 게임을 "
								+ "다시 시작하세요.",
						"将游戏添加到 Ultra Game Mode（设置 → "
								+ "Ultra Game Mode → 添加游戏），"
								+ "然后重启游戏。",
						"將遊戲加入 Ultra Game Mode（設定 → "
								+ "Ultra Game Mode → 新增遊戲），"
								+ "然後重新啟動遊戲。",
						"เพิ่มเกมใน Ultra Game Mode (การตั้งค่า → "
								+ "Ultra Game Mode → เพิ่มเกม) "
								+ "แล้วเริ่มเกมใหม่",
						"legg til spillet i Ultra Game Mode "
								+ "(Innstillinger → Ultra Game Mode → "
								+ "Legg til spill) og start spillet på nytt.",
						"adicione o jogo ao Ultra Game Mode "
								+ "(Definições → Ultra Game Mode → "
								+ "Adicionar jogo) e reinicie o jogo.",
						"add hozzá a játékot az Ultra Game Mode-hoz "
								+ "(Beállítások → Ultra Game Mode → "
								+ "Játék hozzáadása), majd indítsd újra "
								+ "a játékot." );
			// Likewise, Honor gets a settings path only and no launch step.
			case HONOR:
				return pick( language,
						"add it to Game Manager (Settings → Apps → "
								+ "Game Manager → Add games) and restart "
								+ "the game.",
						"добавьте её в Game Manager (Настройки → "
								+ "Приложения → Game Manager → добавить "
								+ "игры) и перезапустите игру.",
						"fügen Sie es zum Game Manager hinzu "
								+ "(Einstellungen → Apps → Game Manager "
								+ "→ Spiele hinzufügen) und starten Sie "
								+ "das Spiel neu.",
						"dodaj ją do Game Manager (Ustawienia → "
								+ "Aplikacje → Game Manager → dodaj "
								+ "gry) i uruchom grę ponownie.",
						"ajoutez le jeu à Game Manager (Paramètres "
								+ "→ Applications → Game Manager → "
								+ "Ajouter des jeux), puis relancez-le.",
						"aggiungi il gioco a Game Manager "
								+ "(Impostazioni → App → Game Manager → "
								+ "Aggiungi giochi), quindi riavvialo.",
						"añade el juego a Game Manager (Ajustes → "
								+ "Aplicaciones → Game Manager → Añadir "
								+ "juegos) y reinícialo.",
						"lägg till spelet i Game Manager "
								+ "(Inställningar → Appar → Game Manager "
								+ "→ Lägg till spel) och starta om "
								+ "spelet.",
						"lisää peli Game Manageriin (Asetukset → "
								+ "Sovellukset → Game Manager → Lisää "
								+ "pelejä) ja käynnistä peli uudelleen.",
						"voeg de game toe aan Game Manager "
								+ "(Instellingen → Apps → Game Manager "
								+ "→ Games toevoegen) en start de game opnieuw.",
						"føj spillet til Game Manager "
								+ "(Indstillinger → Apps → Game Manager "
								+ "→ Tilføj spil), og genstart spillet.",
						"adicione o jogo ao Game Manager "
								+ "(Configurações → Apps → Game Manager "
								+ "→ Adicionar jogos) e reinicie o jogo.",
						"přidejte hru do Game Manageru "
								+ "(Nastavení → Aplikace → Game Manager "
								+ "→ Přidat hry) a spusťte ji znovu.",
						"Game Managerにゲームを追加し（設定 → アプリ → "
								+ "Game Manager → ゲームを追加）、ゲームを"
								+ "再起動してください。",
						"Game Manager에 게임을 추가한 뒤(설정 → 앱 → "
								+ "Game Manager → 게임 추가) 게임을 다시 "
								+ "시작하세요.",
						"将游戏添加到 Game Manager（设置 → 应用 → "
								+ "Game Manager → 添加游戏），"
								+ "然后重启游戏。",
						"將遊戲加入 Game Manager（設定 → 應用程式 → "
								+ "Game Manager → 新增遊戲），"
								+ "然後重新啟動遊戲。",
						"เพิ่มเกมใน Game Manager (การตั้งค่า → "
								+ "แอป → Game Manager → เพิ่มเกม) "
								+ "แล้วเริ่มเกมใหม่",
						"legg til spillet i Game Manager "
								+ "(Innstillinger → Apper → "
								+ "Game Manager → Legg til spill) og start spillet på nytt.",
						"adicione o jogo ao Game Manager "
								+ "(Definições → Aplicações → Game Manager "
								+ "→ Adicionar jogos) e reinicie o jogo.",
						"add hozzá a játékot a Game Managerhez "
								+ "(Beállítások → Alkalmazások → "
								+ "Game Manager → Játékok hozzáadása), "
								+ "majd indítsd újra a játékot." );
			// Empty rather than null, unlike tool(), so concatenating it adds nothing instead of
			// the text null.
			default:
				return "";
		}
	}

	/**
	 * The entry for the language index, or the first one when the index
	 * is out of range.
	 */
	private static String pick( int language, String... versions ) {
		// For example, pick(3, "a") has length 1, so 3 >= 1 and entry 0, "a", is returned. With 21
		// entries, index 20 is used as given and 21 becomes 0. At least one entry must be passed,
		// or index 0 throws.
		return versions[
				language < 0 || language >= versions.length ? 0 : language ];
	}

	/**
	 * True only for a Xiaomi manufacturer, in any letter case, whose incremental starts with the
	 * VERSION pattern. A null incremental is rejected before the matcher, which would otherwise
	 * throw.
	 */
	static boolean detected( String manufacturer, String version ) {
		return "Xiaomi".equalsIgnoreCase( manufacturer )
				&& version != null
				&& VERSION.matcher( version ).find();
	}

	/**
	 * The same check, run on the running device's Build values.
	 */
	static boolean detected() {
		return detected( Build.MANUFACTURER,
				Build.VERSION.INCREMENTAL );
	}

	/**
	 * Whether the notice should be shown now: enabled in the spec, not
	 * yet shown in this process, a known vendor, and not turned off by
	 * the user.
	 */
	static boolean due( Context context, Spec spec ) {
		// The checks run cheapest first and short-circuit, so the stored opt-out is read only when
		// the spec enables the notice, it has not been shown yet and the vendor is known. Nothing
		// here sets the flag: the caller must call shown() after displaying the notice, or due
		// keeps returning true.
		return spec.hyperosNotice
				&& !shown
				&& vendor() != NONE
				&& !never( context );
	}

	/**
	 * Marks the notice as shown for this process.
	 */
	static void shown() {
		// The static flag lasts until the process ends and is not persisted, so a new process
		// shows the notice again unless the never choice is stored.
		shown = true;
	}

	static boolean never( Context context ) {
		// Only the stored string "1" counts as opted out. A missing entry gets the default "0",
		// and any other value also reads as false.
		return "1".equals( State.get( context, "choices", NEVER, "0" ) );
	}

	static void never( Context context, boolean value ) {
		// Clearing stores null rather than "0"; never() treats both the same, since only "1" reads
		// as true.
		State.put( context, "choices", NEVER, value? "1" : null );
	}

	/**
	 * Opens the vendor's game manager; {@code false} when none of the
	 * ways could be started.
	 */
	static boolean open( Activity activity ) {

		// The vendor is looked up once, so every step below uses the same code.
		int vendor = vendor();
		// The English name, used only in log lines.
		String tool = tool( vendor, 0 );

		// Steps run from 0 to STEPS - 1 and the first one that starts wins, so an intent placed at
		// a lower step takes priority.
		for ( int counter = 0; counter < STEPS; ++counter ) {

			Intent way = way( activity, vendor, counter );

			// A null intent means the vendor has no such step, or getLaunchIntentForPackage found
			// no launcher entry for the package.
			if ( way == null )
				continue;

			// A resolved activity that is not exported, or that needs a permission this app lacks,
			// is skipped here, and the cause is logged.
			String reason = refusal( activity, way );
			if ( reason != null ) {
				// Logged step numbers are 1-based, so counter 2 appears as step 3.
				Log.w( "Launcher", tool + ", step " + ( counter + 1 )
						+ " skipped: " + reason );
				continue;
			}

			try {
				// An intent that resolves to nothing passes refusal, so it reaches this call and
				// fails with ActivityNotFoundException, which is caught below.
				activity.startActivity( way );
				return true;
			}
			catch ( ActivityNotFoundException | SecurityException e ) {
				// Only these two exceptions are caught; any other runtime exception from
				// startActivity propagates out of open.
				Log.w( "Launcher",
						tool + ", step " + ( counter + 1 ) + ": " + e );
			}
		}

		// Reached every time for VIVO, HONOR and NONE, and for the other vendors when no step
		// could be started.
		return false;
	}

	/**
	 * The intent for the given step of opening the vendor's game
	 * manager, or {@code null} when that step has none.
	 */
	static Intent way( Context context, int vendor, int counter ) {

		// Only XIAOMI fills all four steps. SAMSUNG uses step 3 alone, OPLUS uses steps 2 and 3,
		// and every other code gets null for each step.
		switch ( vendor ) {
			case XIAOMI:
				return intent( context, counter );
			case SAMSUNG:
				// The literal 3 equals STEPS - 1, the last step.
				return counter == 3
						? context.getPackageManager()
								.getLaunchIntentForPackage( GAMING_HUB )
						: null;
			case OPLUS:
				// Step 2 sends the OPLUS action restricted to GAME_ASSISTANT; step 3 falls back to
				// that package's launcher entry.
				return counter == 2
						? new Intent( GAME_ASSISTANT_MAIN )
								.setPackage( GAME_ASSISTANT )
								.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
						: counter == STEPS - 1
						? context.getPackageManager()
								.getLaunchIntentForPackage( GAME_ASSISTANT )
						: null;
			default:
				return null;
		}
	}

	/**
	 * Why {@code way} cannot be opened, or {@code null} if it can.
	 */
	static String refusal( Context context, Intent way ) {

		ResolveInfo resolved = context.getPackageManager()
				.resolveActivity( way, 0 );

		// If nothing matches, the value here is null and the method returns null, leaving the
		// failure to startActivity, where open catches it as ActivityNotFoundException.
		ActivityInfo activity = resolved == null?
				null : resolved.activityInfo;
		if ( activity == null )
			return null;

		// Starting another app's activity that is not exported throws SecurityException, so such a
		// step is reported here instead.
		if ( !activity.exported )
			return activity.name + " is not exported";

		// A declared permission is checked against this app's own grants; a null permission means
		// none is required.
		if ( activity.permission != null
				&& context.checkSelfPermission( activity.permission )
						!= PackageManager.PERMISSION_GRANTED )
			return activity.name + " requires " + activity.permission;

		// Passing here only means no known obstacle was found; startActivity can still fail and is
		// guarded in open.
		return null;
	}

	/**
	 * Game Turbo intents, from the most specific to the security
	 * center's own launcher entry.
	 */
	static Intent intent( Context context, int counter ) {

		// Any counter other than 0, 1 or 2, including a negative one, falls to the package's
		// launch intent.
		switch ( counter ) {
			// The action with the entry-way extra.
			case 0:
				// FLAG_ACTIVITY_NEW_TASK starts Game Turbo in its own task rather than on top of
				// the caller's.
				return new Intent( GAME_TURBO )
						.setPackage( SECURITY )
						.putExtra( ENTRY, ADD_GAMES )
						.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			// The action alone.
			case 1:
				return new Intent( GAME_TURBO )
						.setPackage( SECURITY )
						.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			// The explicit activity.
			case 2:
				return new Intent()
						.setClassName( SECURITY, GAME_TURBO_MAIN )
						.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			default:
				// Returns null when the package has no launcher entry, and open() then moves past
				// this step.
				return context.getPackageManager()
						.getLaunchIntentForPackage( SECURITY );
		}
	}
}
