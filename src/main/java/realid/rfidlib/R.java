package realid.rfidlib;

/** @hide */
@SuppressWarnings("all")
public final class R {
    private R() {}

    /** @hide */
    @SuppressWarnings("all")
    public static final class string {

        /**
         * The application name
         */
        public static final int app_name=0x7f120026;
        private string() {}
    }
}
