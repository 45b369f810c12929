package com.dortarix.devtools.device;

public final class R {
    private R() {}
}
