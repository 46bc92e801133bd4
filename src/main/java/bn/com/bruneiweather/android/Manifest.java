package bn.com.bruneiweather.android;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Named after the app package so GCM messages for this package need this permission.
         */
        public static final java.lang.String C2D_MESSAGE="bn.com.bruneiweather.android.permission.C2D_MESSAGE";
    }
}
