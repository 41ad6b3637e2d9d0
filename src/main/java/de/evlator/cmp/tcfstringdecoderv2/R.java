package de.evlator.cmp.tcfstringdecoderv2;

public final class R {

    private R() {
    }

}
