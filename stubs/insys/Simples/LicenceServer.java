package insys.Simples;

/*
 * Stand-in for the licence server, which cannot be had here. It accepts no code: every check is
 * refused (-1), so the user's tier stays where it is.
 */
class LicenceServer {

	static int check(String code) {
		return -1; }
}
