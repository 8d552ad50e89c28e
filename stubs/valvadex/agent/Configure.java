// Stand-in for the agent that loads this plug-in: its settings, read here from Java system
// properties, so -Dname=value sets a setting.
package valvadex.agent;

public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public String getValue(String key, String def) {
		String v = System.getProperty(key);
		return v == null ? def : v.trim();
	}

	public boolean getBoolean(String key, boolean def) {
		String v = System.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(System.getProperty(key).trim());
		} catch (Exception e) {
			return def;
		}
	}
}
