package com.valvirio.kenja;

public final class R {

  private R() {

  }
}
