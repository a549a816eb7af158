/**
 * Gathers static flags and numeric defaults in one place, set when the class loads and readable or
 * writable by any class in the package.
 */
final class Options
{
	static boolean enabled = true;
	static int defaultLevel = 2;
	static int defaultIndex = 0;
	static boolean visible = true;
	static boolean active = true;
	static boolean locked = false;
	static boolean allowed = true;
	static int count = 1;
	static boolean shown = true;
	static boolean pending = false;
	static boolean available = true;
	static boolean forced = false;
	static boolean blocked = false;
	static boolean hidden = false;
}
