package com.bellator.mobile;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_bellator = 0x7f040000;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0b0000;
        private xml() {}
    }
}
