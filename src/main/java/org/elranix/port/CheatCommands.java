/*
 * Turns raw console command strings, each either a bare name or "name<TAB>help", into a
 * deduplicated list of Command entries sorted by name without regard to case. A
 * testingcheatsenabled entry is added whenever the input lacks one; its input is a ready boolProp
 * assignment. Each Command sorts itself into one of eight display groups by keyword matching on
 * its lowercased name. groups() supplies the labels for those groups, in the same index order, in
 * English or Russian. title() and help() build display text, adding Russian titles and argument
 * notes from fixed switch tables when asked and appending the original help after the tab.
 */
package org.elranix.port;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class CheatCommands {
    /**
     * Serves as the name of the always-present developer-mode entry, is compared
     * case-insensitively in parse, title and help, and is an exact match for group 6.
     */
    private static final String TESTING_CHEATS = "testingcheatsenabled";

    /**
     * A null array yields a list holding only the synthetic testingcheatsenabled entry. Null and
     * empty strings are skipped. Deduplication compares whole raw strings, tab and help included
     * and case-sensitively, so "sethour" and "SetHour" are both kept.
     */
    static List<Command> parse(String[] values) {
        List<Command> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        if (values != null) {
            for (String value : values) {
                if (value == null || value.isEmpty()) {
                    continue;
                }
                // Set.add returns false for a string already seen, so the first occurrence wins
                // and later exact repeats are dropped.
                if (names.add(value)) {
                    result.add(new Command(value));
                }
            }
        }
        // The check compares names, not raw strings, and ignores case, so an input
        // "TestingCheatsEnabled\t..." suppresses the synthetic entry. The synthetic value has no
        // tab, so its help is empty and its input is "boolProp testingcheatsenabled true" rather
        // than the bare name.
        if (result.stream().noneMatch(command -> TESTING_CHEATS.equalsIgnoreCase(command.name))) {
            result.add(new Command(TESTING_CHEATS, "boolProp " + TESTING_CHEATS + " true"));
        }
        // List.sort is stable, so names equal apart from case keep their input order; for example
        // "Aging", "aspiration", "BLOOM" sort as written.
        result.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return result;
    }

    /**
     * Index i of the returned array labels the group whose number is returned by Command.group(),
     * so both must keep the same order and count of eight. For example, "motherlode" returns 0,
     * which is "Money, needs and rewards".
     */
    static String[] groups(boolean russian) {
        return russian
                ? new String[]{"Деньги, потребности и награды", "Симы и семья", "Строительство и предметы",
                "Город и участки", "Время и анимация", "Изображение, эффекты и звук",
                "Свойства и консоль", "Диагностика и другие команды"}
                : new String[]{"Money, needs and rewards", "Sims and family", "Building and objects",
                "Neighborhood and lots", "Time and animation", "Graphics, effects and audio",
                "Properties and console", "Diagnostics and other commands"};
    }

    /**
     * Holds one parsed command. All fields are set once in the constructor, and the name drives
     * grouping and the Russian lookups.
     */
    static final class Command {
        /**
         * Text before the first tab, or the whole value when there is no tab; case is kept as
         * given.
         */
        final String name;
        /**
         * Text after the first tab, which may itself contain tabs; it is empty when the value has
         * no tab.
         */
        final String help;
        /**
         * Text to use when the entry is chosen; it equals name unless a separate input was
         * supplied, as for the synthetic developer-mode entry.
         */
        final String input;

        /**
         * Used by parse for every input string, so parsed entries always have input equal to their
         * name.
         */
        Command(String value) {
            this(value, null);
        }

        private Command(String value, String input) {
            // Only the first tab splits the value. For example, "sethour\tsetHour <hour>" gives
            // name "sethour" and help "setHour <hour>". A value that starts with a tab gives an
            // empty name.
            int separator = value.indexOf('\t');
            name = separator < 0 ? value : value.substring(0, separator);
            help = separator < 0 ? "" : value.substring(separator + 1);
            this.input = input == null ? name : input;
        }

        /**
         * Tests run in a fixed order and the first match wins, which matters because substrings
         * overlap. "aspirationlevel" contains "level" but returns 0, because the money rule runs
         * first. Locale.ROOT keeps lowercasing independent of the default locale, for example the
         * Turkish dotless i.
         */
        int group() {
            String command = name.toLowerCase(Locale.ROOT);
            // "motive" covers both maxmotives and motivedecay, and "careerreward" covers
            // unlockcareerrewards.
            if (command.contains("money") || command.contains("fund") || command.equals("kaching")
                    || command.equals("motherlode") || command.contains("aspiration")
                    || command.contains("motive") || command.contains("careerreward")) {
                return 0;
            }
            // "aging" also catches disablepuppykittenaging, and "simoutfit" catches
            // setsimoutfitoverride.
            if (command.contains("aging") || command.contains("agesim") || command.contains("simdna")
                    || command.contains("simoutfit") || command.contains("skeleton")
                    || command.contains("headline") || command.contains("plumbbob")
                    || command.contains("neighbortofamily") || command.equals("forcetwins")
                    || command.equals("faceblendlimits")) {
                return 1;
            }
            // Substring tests route, for example, "deleteallobjects" and "dumpobjectinstances"
            // through "object", and "setquartertileplacement" through "placement".
            if (command.contains("object") || command.contains("wall") || command.contains("fence")
                    || command.contains("awning") || command.contains("roof") || command.contains("floor")
                    || command.contains("level") || command.contains("placement")) {
                return 2;
            }
            // "lot" catches loadlot, changelotzoning and setlotlightingfile, and "neighborhood"
            // also covers installallvacationneighborhoods before the "vacation" test is reached.
            if (command.contains("neighborhood") || command.contains("lot") || command.contains("terrain")
                    || command.contains("vacation")) {
                return 3;
            }
            // "time" sends timeofday, transitiontimes and bugjartimedecay here, even where the
            // name also concerns lighting.
            if (command.equals("sethour") || command.contains("slowmotion") || command.contains("speed")
                    || command.contains("time") || command.startsWith("displayanim")) {
                return 4;
            }
            // Short names such as "eh", "aev" and "fog" use equals so they match only that exact
            // command and not any longer name that contains them.
            if (command.contains("bloom") || command.contains("vignette") || command.contains("filmgrain")
                    || command.contains("letterbox") || command.contains("render") || command.contains("vsync")
                    || command.contains("effect") || command.contains("audio")
                    || command.equals("eh") || command.equals("aev") || command.equals("ams")
                    || command.equals("listener") || command.equals("fog")
                    || command.equals("overlay") || command.equals("lightmap")
                    || command.equals("unlitroomcolor")) {
                return 5;
            }
            // endsWith("prop") covers boolprop, intprop, floatprop and logreporterprop, but not
            // plural or prefixed forms such as listprops or propexists.
            if (command.equals(TESTING_CHEATS) || command.endsWith("prop") || command.equals("help")
                    || command.equals("clear") || command.equals("exit") || command.equals("expand")
                    || command.equals("history") || command.equals("gameversion")) {
                return 6;
            }
            // Any name matching no earlier rule, for example "rttmanager" or "control", lands in
            // the last group.
            return 7;
        }

        /**
         * The developer-mode entry always shows the constant in lowercase, whatever case the input
         * used. English otherwise returns the raw name. Russian shows, for example, "Добавить
         * семье 1 000 § — kaching", or just the name when there is no translation.
         */
        String title(boolean russian) {
            if (TESTING_CHEATS.equalsIgnoreCase(name)) {
                return (russian ? "Режим разработчика" : "Developer mode") + " (" + TESTING_CHEATS + ")";
            }
            if (!russian) {
                return name;
            }
            String title = russianTitle();
            return title == null ? name : title + " — " + name;
        }

        /**
         * The result is the title, then a blank line and the description if one exists, then a
         * blank line, a heading and the original help. For example, an English "sethour" with help
         * "setHour <hour>" becomes "sethour\n\nOriginal game syntax and help:\nsetHour <hour>".
         */
        String help(boolean russian) {
            String description = russian ? russianHelp() : null;
            // This replaces any table result, and it is the only description that English output
            // ever gets.
            if (TESTING_CHEATS.equalsIgnoreCase(name)) {
                description = russian
                        ? "Значение true включает режим разработчика и показывает галку testingcheats в режиме жизни. Для отключения используйте false."
                        : "Use true to enable developer mode and show the testingcheats checkbox in Live mode. Use false to turn it off.";
            }
            String result = title(russian);
            if (description != null) {
                result += "\n\n" + description;
            }
            // The synthetic developer-mode entry always ends here, because it was built without a
            // tab and its help is empty.
            if (help.isEmpty()) {
                return result;
            }
            return result + "\n\n"
                    + (russian ? "Синтаксис и справка оригинальной игры:\n" : "Original game syntax and help:\n")
                    + help;
        }

        /**
         * The switch is on the lowercased name, so every case label must be lowercase to match.
         * The result is used only by title(), which falls back to the bare name on null.
         */
        private String russianTitle() {
            return switch (name.toLowerCase(Locale.ROOT)) {
                case "kaching" -> "Добавить семье 1 000 §";
                case "motherlode" -> "Добавить семье 50 000 §";
                case "money" -> "Средства текущей семьи";
                case "familyfunds" -> "Средства указанной семьи";
                case "maxmotives" -> "Заполнить потребности всех симов на участке";
                case "motivedecay" -> "Убывание потребностей";
                case "lockaspiration" -> "Зафиксировать стремление";
                case "aspiration" -> "Счёт стремления и баллы наград";
                case "aspirationpoints" -> "Баллы наград за стремление";
                case "aspirationlevel" -> "Уровень стремления";
                case "unlockcareerrewards" -> "Открыть награды за карьеру";
                case "aging" -> "Старение симов";
                case "disablepuppykittenaging" -> "Отключить старение щенков и котят";
                case "agesimscheat" -> "Выбор возраста сима";
                case "addneighbortofamilycheat" -> "Добавление соседей в семью";
                case "forcetwins" -> "Рождение близнецов";
                case "stretchskeleton" -> "Рост сима";
                case "showheadlines" -> "Облачка мыслей и речи";
                case "plumbbobtoggle" -> "Кристалл над симом";
                case "simdna" -> "ДНК сима";
                case "simoutfit" -> "Одежда сима";
                case "setsimoutfitoverride" -> "Переопределить костюм сима";
                case "faceblendlimits" -> "Ограничения изменения лица";
                case "purgefacesystemmemory" -> "Очистить память системы создания лиц";
                case "moveobjects" -> "Свободное размещение предметов";
                case "setquartertileplacement" -> "Размещение с шагом в четверть клетки";
                // Angle and factor variants share one title, while only the angle variants get an
                // argument note in russianHelp.
                case "roofslopeangle", "roofslopefactor" -> "Угол ската крыши";
                case "individualroofslopeangle", "individualroofslopefactor" -> "Угол отдельного ската крыши";
                case "sethighestallowedlevel" -> "Предел этажей";
                case "deleteallobjects" -> "Удалить предметы указанного типа";
                case "deleteallwalls" -> "Удалить стены";
                case "deleteallfences" -> "Удалить заборы";
                case "deleteallhalfwalls" -> "Удалить полустены";
                case "deleteallawnings" -> "Удалить навесы";
                case "changelotzoning" -> "Изменить назначение участка";
                case "changelotclassification" -> "Изменить класс участка";
                case "printlotclass" -> "Показать класс участка";
                case "clearlotclassvalue" -> "Сбросить класс участка";
                case "modifyneighborhoodterrain" -> "Изменять рельеф города";
                case "terraintype" -> "Тип поверхности города";
                case "createneighborhood" -> "Создать город";
                case "deleteneighborhood" -> "Удалить город";
                case "installneighborhood" -> "Добавить район из шаблона";
                case "changeneighborhoodtype" -> "Изменить тип района";
                case "installallvacationneighborhoods" -> "Добавить все туристические районы";
                case "deleteallcharacters" -> "Удалить всех персонажей города";
                case "loadlot" -> "Загрузить участок";
                case "sethour" -> "Установить час";
                case "slowmotion" -> "Замедление анимации";
                case "bugjartimedecay" -> "Срок жизни насекомых в банке";
                case "displayanimlist" -> "Показать список анимаций";
                case "displayanimbillboard" -> "Показать активные анимации над объектами";
                case "timeofday" -> "Состояние и время освещения";
                case "transitiontimes" -> "Время перехода освещения";
                case "bloom" -> "Свечение изображения";
                case "vignette" -> "Размытие изображения";
                case "filmgrain" -> "Зернистость изображения";
                case "letterbox" -> "Чёрные полосы кадра";
                case "vsync" -> "Вертикальная синхронизация";
                case "setlotlightingfile" -> "Файл освещения участка";
                case "fog" -> "Параметры тумана";
                case "unlitroomcolor" -> "Цвет неосвещённой комнаты";
                case "lightmap" -> "Параметры карты освещения";
                case "control" -> "Управление освещением";
                case "effect" -> "Управление визуальным эффектом";
                case "effectsmanager" -> "Диспетчер визуальных эффектов";
                case "rttmanager" -> "Диспетчер текстур рендера";
                case "overlay" -> "Графическое наложение";
                case "eh" -> "Обработчик звуковых событий";
                case "aev" -> "Звуковые события";
                case "ams" -> "Система фоновых звуков";
                case "listener" -> "Слушатель пространственного звука";
                case "boolprop" -> "Логическое свойство";
                // intprop and uintprop share this unsigned title and also share one argument note
                // below.
                case "intprop", "uintprop" -> "Беззнаковое целочисленное свойство";
                case "sintprop" -> "Знаковое целочисленное свойство";
                case "floatprop" -> "Дробное свойство";
                case "stringprop" -> "Строковое свойство";
                case "listpropnames" -> "Список имён свойств";
                case "listprops" -> "Список значений свойств";
                case "propexists" -> "Проверить существование свойства";
                // The aliases "h" and "?" get a title here, but group() matches only "help"
                // exactly, so those two fall into group 7.
                case "help", "h", "?" -> "Справка по командам";
                case "clear" -> "Очистить консоль";
                case "hide", "exit" -> "Скрыть консоль";
                case "expand", "x" -> "Развернуть консоль";
                case "history" -> "История команд";
                case "gameversion" -> "Версия игры";
                case "integrationversion" -> "Метка языковой сборки";
                case "quit" -> "Выйти из игры";
                case "autopatch" -> "Проверка обновлений оригинальной игры";
                case "allmenus" -> "Показывать недоступные взаимодействия";
                case "debugsocial" -> "Отладка социальных взаимодействий";
                case "dumphappy" -> "Выгрузить журнал состояния сима";
                case "simchecktreefulllogging" -> "Подробный журнал проверки поведения симов";
                case "dumplotstate" -> "Выгрузить состояние предметов участка";
                case "dumpobjectinstances" -> "Выгрузить список экземпляров предметов";
                case "dumpwants" -> "Выгрузить желания симов";
                case "dumpnpccount" -> "Количество служебных персонажей по типам";
                case "fba" -> "Алгоритм поиска лучшего действия";
                case "textdebugging" -> "Отладка отображения текста";
                case "assertresponse" -> "Реакция на ошибки проверок";
                case "run" -> "Выполнить читы из файла";
                case "perfwin" -> "Окно анализа производительности";
                case "perflog" -> "Журнал производительности среднего кадра";
                case "perflogpeaks" -> "Журнал пикового времени выполнения";
                case "perflogstats" -> "Журнал статистики среднего кадра";
                case "perfloglongframes" -> "Журнал долгих кадров";
                case "perfcollect" -> "Сбор данных производительности";
                case "perfreset" -> "Сбросить данные производительности";
                case "perfscopeautodisable" -> "Автоотключение частых измерений";
                case "perfscopedisable" -> "Отключить именованное измерение";
                case "perfscopeenable" -> "Включить именованное измерение";
                case "perfscopevtunedisable" -> "Отключить измерение в VTune";
                case "perfscopevtuneenable" -> "Включить измерение в VTune";
                case "metricsreset" -> "Сбросить собранные метрики";
                case "metricsreport" -> "Отчёт метрик в CSV";
                case "metricsreporthtml" -> "Отчёт метрик в XHTML";
                case "argspectest" -> "Проверка разбора аргументов";
                case "logfilter" -> "Создать фильтр журнала";
                case "logformatter" -> "Создать формат журнала";
                case "logfilterlevel" -> "Уровень группы в фильтре журнала";
                case "logreporterlevel" -> "Уровень группы для получателя журнала";
                case "logservicelevel" -> "Общий уровень журналирования";
                case "logpreset" -> "Создать шаблон формата журнала";
                case "logformatterpreset" -> "Применить шаблон формата журнала";
                case "logreporterprop" -> "Свойства получателя журнала";
                case "logfile" -> "Создать файловый журнал";
                case "logwindow" -> "Создать окно журнала";
                case "logsettings" -> "Выгрузить настройки журналирования";
                case "pitextcvt" -> "Преобразовать строки для установщика пакетов";
                case "comparedriverbuild" -> "Сравнить версии видеодрайвера";
                case "include" -> "Включить файл сценария";
                case "sinclude" -> "Включить необязательный файл сценария";
                case "wildinclude" -> "Включить файлы сценария по маске";
                case "end" -> "Завершить блок сценария";
                case "ignoreerrors" -> "Продолжать сценарий после ошибок";
                case "list" -> "Список команд и функций парсера";
                case "eval" -> "Выполнить аргумент как команду";
                case "assert" -> "Проверить условие сценария";
                case "set" -> "Значение переменной";
                case "sete" -> "Переменная с перечислением значений";
                case "setb" -> "Логическая переменная";
                case "seti" -> "Целочисленная переменная";
                case "setf" -> "Дробная переменная";
                case "setc" -> "Переменная цвета RGB или ARGB";
                case "setv2" -> "Переменная с двумя компонентами";
                case "setv3" -> "Переменная с тремя компонентами";
                case "setv4" -> "Переменная с четырьмя компонентами";
                case "namespace" -> "Открыть пространство имён";
                case "purge" -> "Удалить переменные пространства имён";
                case "if" -> "Начать условный блок";
                case "elseif" -> "Дополнительное условие блока";
                case "else" -> "Альтернативная ветвь блока";
                case "endif" -> "Завершить условный блок";
                case "define" -> "Определить макрос";
                case "enddef" -> "Завершить определение макроса";
                case "undefine" -> "Удалить определение макроса";
                case "create" -> "Создать экземпляр определения";
                case "arraycreate" -> "Создать массив экземпляров определения";
                case "trace" -> "Вывести строку сценария";
                case "log" -> "Вывести сообщение журнала";
                case "dump" -> "Выгрузить состояние парсера";
                case "debug" -> "Средства отладки парсера";
                case "showarguments" -> "Показать аргументы команды";
                case "debuggerbreak" -> "Остановиться в отладчике";
                case "version" -> "Версия текущего сценария";
                case "alias" -> "Псевдоним команды";
                // A null result makes title() show the untranslated name alone.
                default -> null;
            };
        }

        /**
         * Covers only commands whose arguments need explaining. Like russianTitle it switches on
         * the lowercased name, and help() calls it only for Russian output.
         */
        private String russianHelp() {
            return switch (name.toLowerCase(Locale.ROOT)) {
                case "money" -> "Число задаёт сумму средств; знак + или - перед числом добавляет или вычитает указанную сумму.";
                case "familyfunds" -> "Укажите имя семьи и сумму. Знак + или - перед суммой позволяет добавить или вычесть средства.";
                case "maxmotives" -> "Заполняет все потребности всех симов на текущем участке.";
                case "motivedecay" -> "on — потребности убывают; off — убывание отключено. Действует на всех симов участка.";
                case "lockaspiration" -> "on — зафиксировать счёт стремления симов участка; off — снять фиксацию.";
                case "aspirationpoints" -> "Укажите число добавляемых баллов наград для выбранного сима.";
                case "aspirationlevel" -> "Укажите уровень стремления выбранного сима от 0 до 5.";
                case "sethour" -> "Укажите час суток от 0 до 23.";
                case "slowmotion" -> "Укажите степень замедления от 0 до 8. Значение 0 возвращает обычную скорость анимации.";
                case "stretchskeleton" -> "Множитель 1.0 сохраняет обычный рост; меньше 1.0 уменьшает рост, больше 1.0 увеличивает.";
                case "aging" -> "on — включить старение; off — отключить.";
                case "disablepuppykittenaging" -> "on — запретить старение щенков и котят; off — вернуть обычное старение.";
                case "showheadlines" -> "on — показывать облачка мыслей и речи; off — скрыть.";
                case "moveobjects" -> "on разрешает перемещение обычно неподвижных предметов; off возвращает обычные ограничения.";
                case "roofslopeangle", "individualroofslopeangle" -> "Угол в градусах от 15 до 75; обычное значение — 45.";
                case "deleteallobjects" -> "Укажите doors, windows или stairs для удаления дверей, окон или лестниц.";
                case "deleteallcharacters" -> "Удаляет всех персонажей текущего города. Команда работает только на экране города.";
                case "createneighborhood" -> "Укажите имя города, путь к файлу рельефа SC4 и при необходимости тип. Игра создаст город и переключится на него.";
                case "deleteneighborhood" -> "Укажите имя удаляемого города.";
                case "installneighborhood" -> "Укажите имя шаблона и имя нового района; район добавится к текущему основному городу.";
                case "loadlot" -> "Укажите имя участка. Необязательное имя семьи позволяет также заселить её на участок.";
                // The Java literal "\\" puts a single backslash in the text, naming the flatten
                // key.
                case "modifyneighborhoodterrain" -> "on/off включает или отключает изменение рельефа города. Выберите область курсором: p — сгладить, [ — поднять, ] — опустить, \\ — выровнять.";
                case "terraintype" -> "Temperate — трава; Desert — пустыня; Dirt — земля; Concrete — бетон.";
                case "bloom" -> "R, G и B задают цвет, X — силу свечения; каждое значение от 0 до 1. Сначала выполните boolProp enablePostProcessing true.";
                case "vignette" -> "centerX и centerY задают центр размытия: 0,0 — верхний левый угол, 1,1 — нижний правый. X от 0 до 1 задаёт силу. Сначала выполните boolProp enablePostProcessing true.";
                case "filmgrain" -> "Значение зернистости от 0 до 1. Сначала выполните boolProp enablePostProcessing true.";
                case "letterbox" -> "Толщина полос сверху и снизу — от 0 до 0.4. Сначала выполните boolProp enablePostProcessing true.";
                case "allmenus" -> "on/off показывает или скрывает недоступные действия в меню персонажа.";
                case "debugsocial" -> "on/off включает или отключает диалоги выбора результата социальных взаимодействий.";
                case "fba" -> "1 — исходный алгоритм поиска лучшего действия; 2 — экспериментальный.";
                case "run" -> "Укажите абсолютный путь к файлу. Оригинальный парсер выполнит каждую его строку как чит.";
                case "boolprop" -> "Укажите имя свойства и true или false. Имена свойств сохраняются на языке оригинала.";
                case "intprop", "uintprop" -> "Укажите имя свойства и беззнаковое целое значение.";
                case "sintprop" -> "Укажите имя свойства и целое значение со знаком.";
                case "floatprop" -> "Укажите имя свойства и дробное значение с точкой.";
                case "stringprop" -> "Укажите имя свойства и строковое значение.";
                // A null result means help() adds no description paragraph, so the output moves
                // straight from the title to the original help, if any.
                default -> null;
            };
        }
    }
}
