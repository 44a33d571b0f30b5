package insys.Simples;

/*
 * Stand-in for the app store, which cannot be had here. Every purchase answers unpaid.
 */
class AppStore {

	static boolean purchase(int licType) {
		return false; }
}
