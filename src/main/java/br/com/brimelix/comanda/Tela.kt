package br.com.brimelix.comanda

/** Telas do app; [ComandaApp] mostra a da vez. */
enum class Tela { LOGIN, MESAS, MESA, ADICIONAR, FECHAR, CONCLUIDO, CONFIG }
