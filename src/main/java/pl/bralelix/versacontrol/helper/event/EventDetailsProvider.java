/*
 * Builds EventDetails for an event and its central, supplying the Code from EventCodeProvider and
 * a source of component names. By default names come from CacheComponentNamesProvider, which reads
 * them from CacheManager. setCustomNamesProvider replaces that source for every later getDetails
 * call on the same instance. Unknown codes are logged and passed on as null, so EventDetails shows
 * them as unknown instead of failing.
 */
package pl.bralelix.versacontrol.helper.event;

import android.content.Context;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.bralelix.versacontrol.dao.Central;
import pl.bralelix.versacontrol.dao.Event;
import pl.bralelix.versacontrol.dao.Input;
import pl.bralelix.versacontrol.dao.Name;
import pl.bralelix.versacontrol.helper.CacheManager;

import ru.noties.debug.Debug;

@EBean
public class EventDetailsProvider {

	@RootContext
	protected Context context;
	
	@Bean
	protected EventCodeProvider codeProvider;
	
	@Bean
	protected CacheComponentNamesProvider cacheComponentNamesProvider;
	
	/**
	 * While this is null, the cache-backed provider is used.
	 */
	private EventDetails.ComponentNamesProvider customNamesProvider;
	
	/**
	 * Throws IllegalArgumentException for a null event. The central is passed on unchecked and is
	 * read by EventDetails for its id and panel type.
	 */
	public EventDetails getDetails(Event event, Central central) {
		if (event == null) {
			throw new IllegalArgumentException("Event may not be null.");
		}
		
		// Empty events skip the code lookup and carry a null Code.
		if (event.getCode() == null) {
			return new EventDetails(context, event, null, central, customNamesProvider == null ? cacheComponentNamesProvider : customNamesProvider);
		}
		
		Code code = codeProvider.getCode(event);
		// A code and restore pair missing from the events file is only logged, and the details are
		// still built.
		if (code == null) {
			Debug.w("Unknown event - code: " + event.getCode() + ", restore: " + event.getRestore());
		}
		
		return new EventDetails(context, event, code, central, customNamesProvider == null ? cacheComponentNamesProvider : customNamesProvider);
	}
	
	/**
	 * Passing null brings back the cache-backed provider.
	 */
	public void setCustomNamesProvider(EventDetails.ComponentNamesProvider provider) {
		this.customNamesProvider = provider;
	}
	
	/**
	 * Each method returns the name of the cached entry, or null when CacheManager gives no entry
	 * for that central and index.
	 */
	@EBean
	public static class CacheComponentNamesProvider implements EventDetails.ComponentNamesProvider {
		
		@Bean
		protected CacheManager cacheManager;
		
		@Override
		public String getInputName(long id, int index) {
			Input input = cacheManager.getSingleInput(id, index);
			return input != null ? input.getName() : null;
		}

		@Override
		public String getOutputName(long id, int index) {
			Name output = cacheManager.getSingleName(id, CacheManager.NamedComponent.OUTPUTS, index);
			return output != null ? output.getName() : null;
		}

		@Override
		public String getUserName(long id, int index) {
			Name name = cacheManager.getSingleName(id, CacheManager.NamedComponent.USERS, index);
			return name != null ? name.getName() : null;
		}

		@Override
		public String getZoneName(long id, int index) {
			Name name = cacheManager.getSingleName(id, CacheManager.NamedComponent.ZONES, index);
			return name != null ? name.getName() : null;
		}

		@Override
		public String getExpanderName(long id, int index) {
			Name name = cacheManager.getSingleName(id, CacheManager.NamedComponent.EXPANDERS, index);
			return name != null ? name.getName() : null;
		}

		@Override
		public String getPhoneName(long id, int index) {
			Name name = cacheManager.getSingleName(id, CacheManager.NamedComponent.PHONES, index);
			return name != null ? name.getName() : null;
		}

		@Override
		public String getTimerName(long id, int index) {
			Name name = cacheManager.getSingleName(id, CacheManager.NamedComponent.TIMERS, index);
			return name != null ? name.getName() : null;
		}
		
	}
}
