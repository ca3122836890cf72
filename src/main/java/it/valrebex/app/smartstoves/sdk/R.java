package it.valrebex.app.smartstoves.sdk;

public final class R {

    private R() {
        // intetionally left empty
    }

    public static final class string {
        private string() {
            // intetionally left empty
        }

        public static final int error_io = 2131755297;
        public static final int error_response = 2131755298;
        public static final int error_timeout = 2131755299;
    }
}
