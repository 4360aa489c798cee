package com.evvolin.kiosoft2.models;

/**
 * Reply of the coin-collection upload; the app reads only its status code.
 */
public class CoinCollectionResponse {
}
