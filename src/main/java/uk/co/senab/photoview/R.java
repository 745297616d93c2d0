package uk.co.senab.photoview;

public final class R {

    public static final class layout {
        public static final int main = 2130903194;
    }
}
