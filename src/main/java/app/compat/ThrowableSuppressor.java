package app.compat;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;

import kotlin.internal.PlatformImplementations;

public class ThrowableSuppressor extends PlatformImplementations {

	private static final class BuildVersion {
		public static final ThrowableSuppressor.BuildVersion INSTANCE = new ThrowableSuppressor.BuildVersion();
		/**
		 * Stays null when the value is absent, unreadable or not positive.
		 */
		public static final Integer SDK_INT;

		static {
			Integer sdkInt;
			try {
				// Read by reflection, so the class still loads where android.os.Build does not
				// exist.
				Class versionClass = Class.forName("android.os.Build$VERSION");
				Field sdkField = versionClass.getField("SDK_INT");
				Object value = null;
				Object rawValue = sdkField.get(null);
				if(rawValue instanceof Integer)
					value = rawValue;
				sdkInt = (Integer) value;
			} catch (Throwable throwable){
				sdkInt = null;
			}
			boolean positive = false;
			if(sdkInt != null){
				int i = sdkInt;
				if(i > 0)
					positive = true;
			}
			if(!positive)
				sdkInt = null;
			SDK_INT = sdkInt;
		}
	}

	/**
	 * An unknown SDK level counts as new enough.
	 */
	private final boolean isAtLeastSdk(int sdk){
		Integer sdkInt = BuildVersion.SDK_INT;
		return sdkInt == null || sdkInt >= sdk;
	}

	@Override
	public void addSuppressed(Throwable exception, Throwable suppressed) {
		Intrinsics.checkParameterIsNotNull(exception, "cause");
		Intrinsics.checkParameterIsNotNull(suppressed, "exception");

		/*For KitKat and highest versions*/
		if(isAtLeastSdk(19))
			exception.addSuppressed(suppressed);
		else
			super.addSuppressed(exception,suppressed);
	}
}
