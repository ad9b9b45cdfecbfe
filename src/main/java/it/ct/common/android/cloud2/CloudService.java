package it.ct.common.android.cloud2;

/**
 * A cloud service whose settings the user can change.
 */
public final class CloudService {
	/**
	 * Never instantiated; only the nested Client interface is used.
	 */
	private CloudService() {
	}

	/**
	 * Listener told when the settings of a cloud service change.
	 */
	public interface Client {
		public String getName();
		public void onSettingsChanged();
	}
}
