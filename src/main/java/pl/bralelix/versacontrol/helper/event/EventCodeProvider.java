/*
 * Loads the table of known event codes from the events.txt asset once, right after injection, into
 * a map keyed by code and restore flag, and answers lookups from it. setupCodes must run after app
 * is set, because it reads the assets through it. getText is separate from the map: it builds a
 * string resource name from the code and restore flag and fetches the localised title. CodeIndex
 * is the map key, and two keys are equal only when both code and restore flag match.
 */
package pl.bralelix.versacontrol.helper.event;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.apache.commons.io.IOUtils;

import pl.bralelix.versacontrol.Prefs_;
import pl.bralelix.versacontrol.Versa;
import pl.bralelix.versacontrol.dao.Event;

@EBean(scope = EBean.Scope.Singleton)
public class EventCodeProvider {
	
	private static final String EVENTS_FILE = "events.txt";

	@App
	protected Versa app;
	
	@Pref
	protected Prefs_ prefs;
	
	private final Map<CodeIndex, Code> codes = new HashMap<>();
	
	@AfterInject
	protected void setupCodes() {
		InputStream inputStream = null;
		
		try {
			inputStream = app.getAssets().open(EVENTS_FILE);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			
			String line;
			while ((line = reader.readLine()) != null) {
				// empty line in the end of file
				if (line.equals("")) {
					break;
				}
				
				// Fixed columns: chars 0-3 hold the code, char 5 the restore flag and chars 7-8
				// the component, so " 408 1 12" gives code 408, restore true, component 12. A line
				// shorter than 9 characters throws StringIndexOutOfBoundsException, which the
				// IOException handler does not catch.
				int code = Integer.parseInt(line.substring(0, 4).trim());
				boolean restore = line.substring(5, 6).equals("1");
				int type = EventHelper.determineType(code);
				int component = Integer.parseInt(line.substring(7, 9).trim());
				
				Code c = new Code(code, restore, type, component);
				// A later line with the same code and restore flag replaces the earlier entry.
				codes.put(new CodeIndex(c.getCode(), c.getRestore()), c);
			}
		} catch (IOException e) {
			throw new RuntimeException("Exception while reading event codes file.", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Returns null when the pair was not listed in the file.
	 */
	public Code getCode(int codeValue, boolean restore) {
		CodeIndex index = new CodeIndex(codeValue, restore);
		return codes.get(index);
	}
	
	public String getText(int codeValue, boolean restore) {
		String resourceName = "event_code_";
		
		resourceName += String.valueOf(codeValue);
		
		if (restore) {
			resourceName += "_restore";
		}
		
		// For example, code 350 with restore looks up event_code_350_restore. getIdentifier
		// returns 0 when no such string exists, and getString then throws
		// Resources.NotFoundException.
		int identifier = app.getResources().getIdentifier(resourceName, "string", app.getPackageName());

		return app.getResources().getString(identifier);
	}
	
	public Code getCode(Event event) {
		return getCode(event.getCode(), event.getRestore());
	}
	
	public static class CodeIndex {
		private final int code;
		private final boolean restore;
		
		public CodeIndex(int code, boolean restore) {
			this.code = code;
			this.restore = restore;
		}
		
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CodeIndex)) {
				return false;
			}
			
			CodeIndex i = (CodeIndex)o;
			return i.code == this.code && i.restore == this.restore;
		}
		
		@Override
		public int hashCode() {
			return code;
		}
	}
}
