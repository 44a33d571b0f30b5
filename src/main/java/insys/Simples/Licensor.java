package insys.Simples;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

/*
 * The user's licence tier. The licence code the user enters is kept in the app's private file
 * LICENCE_FILE and is checked by the licence server each time it is loaded; an upgrade is asked of
 * the app store. Both services are stand-ins here (stubs/).
 */
public class Licensor implements Licence, Utils {

	static int LicType = LIC_FREE;
	static final String LICENCE_FILE = "Simples!.lic";
	static final String[] TierName = {"Free version", "Advert version", "Standard version", "Pro version"};
	SimplesActivity Activity;

	// No Context method may be called here: SimplesActivity creates its Licensor before its
	// context is attached.
	Licensor(SimplesActivity activity) {
		Activity = activity; }

	void loadLicence() {
		try {
			DataInputStream in = new DataInputStream(Activity.openFileInput(LICENCE_FILE));
			String code = in.readUTF();
			in.close();
			setLicence(code);
		} catch (Throwable t) { log("loadLicence: "+t.toString()); } }

	// A code the server does not accept leaves LicType as it is.
	boolean setLicence(String code) {
		int tier = LicenceServer.check(code);
		if (tier < 0) return false;
		LicType = tier;
		return true; }

	void licenceBox() {
		final EditText input = new EditText(Activity);
		new AlertDialog.Builder(Activity).setTitle("Upgrade licence").
			setMessage("Current licence: "+GetLicTypeStr(LicType)+"\nEnter your licence code").
			setView(input).
			setNegativeButton("Cancel", null).
			setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String code = input.getText().toString().trim();
					if (!setLicence(code)) {
						Activity.msgBox("Licence code refused: the licence stays "+GetLicTypeStr(LicType)); return; }
					try {
						DataOutputStream out = new DataOutputStream(Activity.openFileOutput(LICENCE_FILE, 0));
						out.writeUTF(code);
						out.close();
					} catch (Throwable t) { log("licenceBox: "+t.toString()); }
					Activity.msgBox("Licence accepted: "+GetLicTypeStr(LicType)); } }).
			show(); }

	void reqUpgrade() {
		final int[] tiers = new int[LIC_PRO - LicType];
		String[] names = new String[tiers.length];
		for (int i = 0; i < tiers.length; i++) {
			tiers[i] = LicType + 1 + i;
			names[i] = GetLicTypeStr(tiers[i]); }
		new AlertDialog.Builder(Activity).setTitle("Request upgrade").
			setItems(names, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (AppStore.purchase(tiers[which]))
						LicType = tiers[which];
					else
						Activity.msgBox("Not paid: the licence stays "+GetLicTypeStr(LicType)); } }).
			setNegativeButton("Cancel", null).
			show(); }

	String GetLicTypeStr(int licType) {
		return TierName[licType]; }

	int calcScoreCRC(String s) {
		CRC32 crc = new CRC32();
		crc.update(s.getBytes());
		return (int)crc.getValue(); }
}
