package com.cyreno.libraryutilities;

public final class R {
    private R() {
    }

    /**
     * Resource identifiers for XML files
     */
    public static final class xml {
        
        /**
         * The resource id of the network security configuration XML file.
         */
        public static int libraries_network_security_config = 2132148228;
        
        private xml() {
            // Private constructor to prevent instantiation
        }
    }
}
