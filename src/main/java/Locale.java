/**
 * Holds the fixed Russian labels for the menu commands and the help screen, and turns single-byte
 * Cyrillic name bytes into Java strings; bytes 0 to 127 pass through unchanged.
 */
public class Locale {

	static final String QUIT = "Выход";
	static final String BACK = "Назад";
	static final String ZOOM_IN = "Увеличить";
	static final String ZOOM_OUT = "Уменьшить";
	static final String SEARCH = "Поиск";
	static final String SEARCH_PATTERN = "Префикс улицы";
	static final String SEARCH_RESULT = "Результат поиска";
	static final String RESET = "Общий план";
	static final String HELP = "Помощь";
	static final String HELP_TEXT = "Другие программы из проекта Вы можете найти на сайте http://minimap.example..., а вопросы на мыло info@minimap.example[1] налево и вверх\n[2] вверх\n[3] направо и вверх\n[4] налево\n[5] поиск\n[6] направо\n[7] налево и вниз\n[8] вниз\n[9] направо и вниз\n[*] увеличить\n[0] общий план\n[#] уменьшить\n";

	// Converts single-byte Cyrillic (cp1251) text to Unicode
	static String decodeString(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			byte c = bytes[i];
			if (c < 0) { 
				// Other high bytes map linearly: 0xC0 (-64) gives 0x40 - 48 = 16, so 0x410; the
				// two values -88 and -72 fall outside that run and are special-cased.
				chars[i] = (c == -88) ? 'Ё' : (c == -72) ? 'ё' : (char)(0x400|((c & 0x7F)-48));
			} else { 
				chars[i] = (char)c;
			}
		}
		return new String(chars);
	}
}
