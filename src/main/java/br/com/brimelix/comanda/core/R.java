package br.com.brimelix.comanda.core;

public final class R {
    private R() {}
}
