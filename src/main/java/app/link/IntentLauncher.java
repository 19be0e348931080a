package app.link;

import android.Manifest;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.prirara.java.elemnts.Holder;
import com.torrazo.core.CoreApplication;
import com.torrazo.unipaas.gui.ShowCommand;

import java.io.File;

/**
 * Launches Android intents for URI commands (tel, sms, mailto, pdf and
 * other schemes).
 */
public class IntentLauncher {
	/**
	 * Launches the given URI command.
	 * @param cmd
	 *            the URI command
	 * @param errMsg
	 *            receives the error message if launching fails
	 * @return always -1
	 */
	public static int launchUri(String cmd, boolean waitMode, ShowCommand show, Holder<String> errMsg) {
		int returnCode = -1; // failure code

		if (cmd == null) {
			cmd = "";
		}

		String[] fileCmd;
		if (cmd.trim().length() > 0) {
			// split the command to command / cmd line parameters
			fileCmd = splitCommand(cmd);
		} else {
			fileCmd = null;
		}
		// if the command is not empty
		if ((fileCmd != null) && (fileCmd.length > 0)) {
			try {
					// The full command is passed on, not the split parts; the split only decides
					// whether anything is launched.
					IntentLauncher.openUri(cmd);
			} catch (Exception e) {				
				// Errors are reported through errMsg, and the return code stays -1.
				errMsg.value = e.getMessage();
			}
		}
		// no real data is returned back to the runtime
		return returnCode;
	}

	/**
	 * Split the file and its parameter string to separate strings
	 * 
	 * @param input
	 *            original file+parameter string
	 * @return separated file, parameter string array
	 */
	public static String[] splitCommand(String input) {
		// Always two entries: [0] is the command, [1] is the rest (empty if there are no
		// parameters).
		String[] result = new String[2];
		int index;

		// trim the input
		input = input.trim();

		index = -1;
		// if starts with quote, find the second one
		if (input.charAt(0) == '"') {
			index = input.indexOf('"', 1);
		}

		// if no quotes, find the space
		if (index == -1) {
			index = input.indexOf(' ', 0);
		}

		// With no quote or space, the whole string becomes the command and the parameters are
		// empty.
		if (index == -1) {
			// consider "end of string" as a last index
			index = input.length() - 1;
		}
		// Moves past the closing quote or space, so a quoted command keeps both quotes, e.g. "\"a
		// b\" c" gives "\"a b\"" and "c".
		index++;

		// create the result
		result[0] = input.substring(0, index + 0).trim();
		result[1] = input.substring(index, input.length()).trim();

		return result;
	}

	/**
	 * Open URI for all the supported protocols by starting a matching intent.
	 * 
	 * @param uri 		the full uri, scheme followed by ':' and the rest
	 */
	private static void openUri(String uri) {
		// Splits on every ':', so uriData[1] holds only the text up to the next colon.
		String[] uriData = uri.split(":");
		Intent intent = null;

		if ((uriData != null) && (uriData.length > 0)) {
			uriData[0] = uriData[0].trim();
			// Rebuilds the uri so that spaces around the scheme name don't reach Uri.parse.
			uri = IntentLauncher.withScheme(uriData[0], uri); // use the trimmed scheme name
			if (uriData[0].equalsIgnoreCase("tel")) {
				// Without the CALL_PHONE permission no intent is created and nothing is launched.
				if (CoreApplication.getInstance().requestPermission(Manifest.permission.CALL_PHONE)) {
					intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
				}
			} else if (uriData[0].equalsIgnoreCase("sms")) {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
			} else if (uriData[0].equalsIgnoreCase("mailto")) {
				MailTo mMailTo = MailTo.parse(uri);
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mMailTo.getTo() });
				intent.putExtra(Intent.EXTRA_SUBJECT, mMailTo.getSubject());
				intent.putExtra(Intent.EXTRA_CC, mMailTo.getCc());
				intent.putExtra(Intent.EXTRA_TEXT, mMailTo.getBody());
			} else if (uriData[0].equalsIgnoreCase("pdf")) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// FileProvider uri of the file given after the scheme
				Uri fileUri = CoreApplication.getInstance().getUriFromFileProvider(intent, new File(uriData[1].trim()));
				intent.setDataAndType(fileUri, "application/pdf");
			} else {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)); // any other scheme
			}

			// Launch intent if created
			if (intent != null) {
				CoreApplication.getInstance().currentActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Replace the uri's scheme prefix with the given scheme name
	 * 
	 * @param validScheme
	 *            scheme name to put in front of the uri
	 * @param uri
	 *            original uri
	 * @return same uri with the given scheme name prefix
	 */
	private static String withScheme(String validScheme, String uri) {
		String result = uri;
		int index = uri.indexOf(":");

		// A uri without ':' is returned unchanged.
		if (index >= 0) {
			index++;
			result = validScheme + ":" + uri.substring(index);
		}
		return result;
	}

}
