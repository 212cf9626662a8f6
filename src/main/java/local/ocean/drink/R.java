package local.ocean.drink;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ocean = 0x7f040014;

        private drawable() {}
    }
}
