package br.com.brimelix.comanda.core
