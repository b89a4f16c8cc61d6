package com.valvirio.kenja.notification;

public final class R {
    private R(){}
}
