/*
 * Adds one throwable to another's suppressed list, using the platform's Throwable.addSuppressed
 * when the SDK level is KitKat or later and the base implementation otherwise. The SDK level is
 * read once, by reflection, into a lazily loaded holder class.
 */
package app.compat;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Field;

import kotlin.internal.PlatformImplementations;

public class ThrowableSuppressor extends PlatformImplementations {

	private static final class BuildVersion {
		public static final Integer SDK_INT;

		static {
			Integer sdkInt;
			try {
				Class<?> versionClass = Class.forName("android.os.Build$VERSION");
				Field sdkField = versionClass.getField("SDK_INT");
				Object value = sdkField.get(null);
				sdkInt = value instanceof Integer ? (Integer) value : null;
			} catch (Throwable throwable){
				sdkInt = null;
			}
			boolean positive = false;
			if(sdkInt != null && sdkInt > 0)
				positive = true;
			if(!positive)
				sdkInt = null;
			SDK_INT = sdkInt;
		}
	}

	/**
	 * A null SDK_INT, from a failed lookup or a non-positive value, counts as meeting any level,
	 * so that case takes the platform branch.
	 */
	private final boolean isAtLeastSdk(int sdk){
		Integer sdkInt = BuildVersion.SDK_INT;
		return sdkInt == null || sdkInt >= sdk;
	}

	@Override
	public void addSuppressed(Throwable cause, Throwable exception) {
		Intrinsics.checkParameterIsNotNull(cause, "cause");
		Intrinsics.checkParameterIsNotNull(exception, "exception");

		/*For KitKat and highest versions*/
		if(isAtLeastSdk(Build.VERSION_CODES.KITKAT))
			cause.addSuppressed(exception);
		else
			super.addSuppressed(cause,exception);
	}
}
