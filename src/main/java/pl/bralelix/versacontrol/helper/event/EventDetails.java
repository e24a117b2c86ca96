/*
 * Turns one Event and its looked-up Code into the text, colour, date and access flags shown for
 * it. An event with no code counts as empty: it is titled by its address and gets no date, zone
 * suffix or channel text. Most labels depend on the code's component number together with the
 * event's source number. getName, getSourceSuffix and getZone choose a case from that pair and ask
 * the ComponentNamesProvider for a user-given name, falling back to a generic label plus the
 * number. Zone access stays false until setZoneAccess is called.
 */
package pl.bralelix.versacontrol.helper.event;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pl.bralelix.versacontrol.R;
import pl.bralelix.versacontrol.activity.CentralActivity;
import pl.bralelix.versacontrol.central.PanelType;
import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.Event;

import ru.noties.debug.Debug;

public class EventDetails {

	/**
	 * getFormattedDate lower-cases the result, so month abbreviations appear in lower case.
	 */
	private static final DateTimeFormatter dtFormatter = DateTimeFormat.forPattern("HH:mm, d MMM yyyy");
	
	/**
	 * Indexed by (source - 1) / 2 for event code 350, so each name covers two consecutive sources,
	 * and the parity of the source picks station 1 or 2.
	 */
	private static final String[] stations = {"TEL", "ETHM", "GPRS SIM 1", "GPRS SIM 2", "GSM SIM 1", "GSM SIM 2", "CSD SIM 1", "CSD SIM 2", "SMS SIM 1", "SMS SIM 2"};
	
	//components that have user number in source field
	private final static List<Integer> userComponents = Arrays.asList(2, 3, 6, 7, 14);
	
	//components that have input number in source field
	private final static List<Integer> inputComponents = Arrays.asList(1, 4, 32);
	
	//components that have output number in source field
	private final static List<Integer> outputComponents = Arrays.asList(12, 13);
	
	//components that have expander input/output number in source field
	private final static List<Integer> expanderComponents = Arrays.asList(1, 4, 12, 13);
	
	private final Context context;
	private final Event event;
	private final Code code;
	private final Central central;
	private final ComponentNamesProvider namesProvider;
	
	/**
	 * Both stay false until setZoneAccess runs, so events in zone 1 or 2 count as inaccessible
	 * before then.
	 */
	private boolean firstZoneAccess;
	private boolean secondZoneAccess;
	
	EventDetails(Context context, Event event, Code code, Central central, ComponentNamesProvider namesProvider) {
		this.context = context;
		this.event = event;
		this.code = code;
		this.central = central;
		this.namesProvider = namesProvider;
	}
	
	/**
	 * Expects the activity to list at least two zones: the first maps to zone number 1 and the
	 * second to zone number 2.
	 */
	public void setZoneAccess(CentralActivity activity) {
		firstZoneAccess = activity.getZones().get(0).hasAccess;
		secondZoneAccess = activity.getZones().get(1).hasAccess;
	}
	
	/**
	 * Empty events get the light background, and known codes use their type as an index into
	 * event_types_colors. Unknown codes, and types past the end of that array, stay transparent.
	 */
	public Integer getColor() {
		int color = context.getResources().getColor(android.R.color.transparent);
		
		if (event.getCode() == null) {
			color = context.getResources().getColor(android.R.color.background_light);
		} else if (code != null) {
			try {
				color = context.getResources().getIntArray(R.array.event_types_colors)[code.getType()];
			} catch (IndexOutOfBoundsException e) {
				// intentionally empty
			}
		}
		
		return color;
	}
	
	/**
	 * Known codes take their title from the shared EventCodeProvider's resource lookup, while
	 * codes missing from the events file get the unknown-event text.
	 */
	public String getTitle() {
		String title = "";
		
		if (event.getCode() == null) {
			title = String.valueOf(event.getAddress());
		} else {
			if (code != null) {
				EventCodeProvider_ p = EventCodeProvider_.getInstance_(context);
				title = p.getText(code.getCode(), code.getRestore());
			} else {
				title = context.getString(R.string.unknown_event);
			}
		}
		
		return title;
	}
	
	public Date getDate() {
		if (event != null && event.getMillis() != null && event.getMillis() > 0) {
			// The millis are read as UTC clock fields, and toDate places those fields in the
			// default time zone, so the Date shows the UTC clock time as if it were local. Null,
			// zero or negative millis return null.
			return new LocalDateTime(event.getMillis(), DateTimeZone.UTC).toDate();
		}
		
		return null;
	}
	
	public String getFormattedDate() {
		// Uses the same conversion as getDate, and also returns an empty string for empty events.
		if (event.getCode() != null && event.getMillis() != null && event.getMillis() > 0) {
			return new LocalDateTime(event.getMillis(), DateTimeZone.UTC).toString(dtFormatter).toLowerCase(Locale.getDefault());
		}
		
		return "";
	}
	
	/**
	 * Events with no zone, or with a zone other than 1 or 2, are always accessible.
	 */
	public boolean hasAccess() {
		if (event.getZone() == null) {
			return true;
		}
		
		if (event.getZone() == 1 && !firstZoneAccess) {
			return false;
		}
		
		if (event.getZone() == 2 && !secondZoneAccess) {
			return false;
		}
		
		return true;
	}
	
	public boolean isEmptyEvent() {
		return event.getCode() == null;
	}
	
	/**
	 * A status of 0 is the value getMonitored labels with channel_tosend.
	 */
	public boolean isUnmonitored() {
		return !isEmptyEvent() && 
				(event.getS1() == 0
				|| event.getS2() == 0);
	}
	
	public void hideBeingDownloaded() {
		event.setIsBeingDownloaded(false);
	}
	
	public boolean isBeingDownloaded() {
		if (event.getIsBeingDownloaded() == null) {
			return false;
		}
		
		return event.getIsBeingDownloaded();
	}
	
	/**
	 * A non-empty IP stored on the event comes before every other case. Otherwise the first case
	 * that matches on code, then on component and source, decides the result. A case that matches
	 * but yields nothing still returns an empty string and does not try later cases.
	 */
	public String getName() {
		if (event.getIp() != null && !"".equals(event.getIp())) {
			return event.getIp();
		} else if (code != null) {
			PanelType panelType = PanelType.fromCode(central.getPanelTypeCode());
			
			if (code.getCode() == 408) {
				String mode = "";
				// Sources outside 1..3 leave the mode empty.
				switch (event.getSource()) {
					case 1:
						mode = context.getString(R.string.mode_full);
						break;
					case 2:
						mode = context.getString(R.string.mode_night);
						break;
					case 3:
						mode = context.getString(R.string.mode_day);
						break;
				}
				return mode;
			} else if (code.getCode() == 350) {
					// On panels other than VERSA_PLUS and VERSA_IP, only sources 1..4 (TEL and
					// ETHM) are named; other sources fall through to the empty result at the end.
					if (PanelType.VERSA_PLUS.equals(panelType) || PanelType.VERSA_IP.equals(panelType) || event.getSource() <= 4) {
					String stationString = "";
					try {
						// For source 5, stationNo is 2, which gives GPRS SIM 1, and the odd source
						// picks station 1; source 6 gives station 2 of the same entry. Sources
						// above 20 index past the table, so they are logged and produce an empty
						// string.
						int stationNo = (event.getSource() - 1) / 2;
						stationString = context.getString(R.string.station) + " " + ((event.getSource() % 2 == 1) ? "1" : "2") + " " + stations[stationNo];
					} catch (IndexOutOfBoundsException e) {
						Debug.e("Source number for event code 350 expected to be within 1..20, " + ((event.getSource() - 1) / 2) + " given, and couldn't find proper station name.");
						stationString = "";
					}
					return stationString;
				}
			} else if (outputComponents.contains(code.getComponent()) && 
					(event.getSource() == 3 ||
					 event.getSource() == 4 ||
					 (event.getSource() == 5 && (PanelType.VERSA_PLUS.equals(panelType) || PanelType.VERSA_IP.equals(panelType))))) {
				// The leading space separates the suffix from the output label. Source 5 reaches
				// this branch only on VERSA_PLUS or VERSA_IP panels; on other panels it drops to
				// the numbered output lookup below.
				String keyboardSt = " ";
				switch (event.getSource()) {
					case 3:
						keyboardSt += "KPD";
						break;
					case 4:
						keyboardSt += "AUX";
						break;
					case 5:
						keyboardSt += "+VR";
				}
				
				return context.getString(R.string.output) + keyboardSt;
			} else if ((event.getSource() == 32 || event.getSource() == 33) && userComponents.contains(code.getComponent())) {
				return context.getString(event.getSource() == 32 ? R.string.timer : R.string.control_input);
			} else if (code.getComponent() == 9
					&& event.getSource() >= 1
					&& event.getSource() <= 8) {
				// Names are stored zero-based, so source 3 asks for index 2. Without a stored name
				// the phone label is followed by a colon and the source number.
				String phoneNumber = namesProvider.getPhoneName(central.getId(), event.getSource() - 1);
				
				return context.getString(R.string.phone) + (phoneNumber != null ? " " + phoneNumber : ": " + event.getSource());
			} else if (code.getComponent() == 15
					&& event.getSource() >= 1
					&& event.getSource() <= 4) {
				// Timer sources 1..4 follow the same pattern as phones above.
				String timerName = namesProvider.getTimerName(central.getId(), event.getSource() - 1);
				
				return context.getString(R.string.timer) + (timerName != null ? " " + timerName : ": " + event.getSource());
			} else if (event.getSource() >= 1
					&& event.getSource() <= 33) {
				// Remaining sources 1..33 map to index source - 1. Components 1 and 4 are also
				// expander components, but in this range they are named as inputs. Components 9
				// and 15 arrive here only with sources the earlier branches skipped, and they
				// return the bare name without a label prefix.
				if (inputComponents.contains(code.getComponent())) {
					String inputName = namesProvider.getInputName(central.getId(), event.getSource() - 1);
					return inputName == null ? (context.getString(R.string.input) + ": " + event.getSource()) : inputName;
				} else if (userComponents.contains(code.getComponent())) {
					
					String userName = namesProvider.getUserName(central.getId(), event.getSource() - 1);
					return userName == null ? (context.getString(R.string.user) + ": " + event.getSource()) : userName;
				} else if (outputComponents.contains(code.getComponent())) {
					String outputName = namesProvider.getOutputName(central.getId(), event.getSource() - 1);
					return outputName == null ? (context.getString(R.string.output) + ": " + event.getSource()) : outputName;
				} else if (code.getComponent() == 9) {
					String phoneNumber = namesProvider.getPhoneName(central.getId(), event.getSource() - 1);
					return phoneNumber == null ? (context.getString(R.string.phone) + ": " + event.getSource()) : phoneNumber;
				} else if (code.getComponent() == 15) {
					String timerName = namesProvider.getTimerName(central.getId(), event.getSource() - 1);
					return timerName == null ? (context.getString(R.string.timer) + ": " + event.getSource()) : timerName;
				}
			} else if (event.getSource() >= 34
					&& event.getSource() <= 57) {
				// Expander sources start at 34, so source 34 asks for index 0 and falls back to
				// number 1. Components other than 1, 4, 12 and 13 give an empty string.
				if (expanderComponents.contains(code.getComponent())) {
					String expanderName = namesProvider.getExpanderName(central.getId(), event.getSource() - 34);
					return expanderName == null ? (context.getString(R.string.expander) + ": " + (event.getSource() - 33)) : expanderName;
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Sources 1..31 are shown as they are; sources 34..57 are offset by 33, as in getName. A
	 * result of 0 shows nothing.
	 */
	public String getSourceSuffix() {
		int sourceNumber = 0;
		
		if (code != null) {
			// The component list is the union of the input, user and output lists plus 5. Sources
			// 32 and 33 get no suffix, even though getName can name them.
			if (event.getSource() >= 1 && event.getSource() <= 31 && Arrays.asList(1, 2, 3, 4, 5, 6, 7, 12, 13, 14, 32).contains(code.getComponent())) {
				sourceNumber = event.getSource();
			} else if (event.getSource() >= 34 && event.getSource() <= 57 && Arrays.asList(1, 4, 12, 13).contains(code.getComponent())) {
				sourceNumber = event.getSource() - 33;
			}
		}
		
		if (sourceNumber != 0) {
			return " (" + context.getString(R.string.event_source_abbr) + "=" + sourceNumber + ")";
		}
		
		return "";
	}

	public String getZone() {
		// Only zones 1 and 2 with the listed components are named, and the lookup is zero-based,
		// so zone 2 asks for index 1.
		if (code != null && event.getZone() != null && event.getZone() >= 1 && event.getZone() <= 2 && Arrays.asList(1, 2, 5, 11, 12, 15, 32).contains(code.getComponent())) {
			String zoneName = namesProvider.getZoneName(central.getId(), event.getZone() - 1);
			return zoneName == null ? (context.getString(R.string.zone) + ": " + event.getZone()) : zoneName;
		}
		return "";
	}
	
	public String getZoneSuffix() {
		String s = "";
		// Same conditions as getZone, but shows the raw zone number instead of a name.
		if (!isEmptyEvent() && code != null && event.getZone() != null && event.getZone() >= 1 && event.getZone() <= 2 && Arrays.asList(1, 2, 5, 11, 12, 15, 32).contains(code.getComponent())) {
			s = " (" + context.getString(R.string.event_zone_abbr) + "=" + event.getZone() + ")";
		}
		return s;
	}
	
	/**
	 * A value of 255 marks an unused channel. With s1 = 11 and s2 = 255, single-line output is
	 * "S1: " followed by the success text. Multi-line output starts with the channel_sent header
	 * and puts each used channel on its own line.
	 */
	public String getMonitored(boolean singleLine) {
		String result = "";
		
		// An empty event, or one with both channels unused, gives an empty string.
		if (!isEmptyEvent() && (event.getS1() != 255 || event.getS2() != 255)) {
			String[] channels = context.getResources().getStringArray(R.array.activity_central_event_channels);
			if (!singleLine) {
				result += context.getString(R.string.channel_sent);
			} 
			
			int[] values = new int[] {event.getS1(), event.getS2()};
			for (int i = 0; i < values.length; i++) {
				int v = values[i];
				if (v != 255) {
					if (!singleLine) {
						result += "\n";
					} else if (!result.equals("")) {
						result += ", ";
					}
					
					result += "S" + (i + 1) + ": ";
					
					switch (v) {
						case 0: 
							result += context.getString(R.string.channel_tosend);
							break;
						case 11: 
							result += context.getString(R.string.channel_success);
							break;
						case 12: 
							result += context.getString(R.string.channel_failure);
							break;
						default: 
							// Other values are 1-based positions in
							// activity_central_event_channels. An out-of-range value is logged and
							// leaves the "Sn: " label with no text after it.
							try {
								result += channels[v - 1];
							} catch (IndexOutOfBoundsException e) {					
								Debug.e("Unexpected channel index: " + v);
							}
					}
				}
			}
		}
		
		return result;
	}
	
	public Code getCode() {
		return code;
	}
	
	/**
	 * Looks up user-given names by central id and zero-based component index. EventDetails treats
	 * a null result as no name and falls back to a numbered label.
	 */
	public static interface ComponentNamesProvider {
		String getInputName(long id, int index);
		String getUserName(long id, int index);
		String getOutputName(long id, int index);
		String getZoneName(long id, int index);
		String getExpanderName(long id, int index);
		String getPhoneName(long id, int index);
		String getTimerName(long id, int index);
	}
}
