package com.garvodor.kidungwahyukolosebomp3;

/**
 * How the player gets its tracks.
 */
enum PlayerType {
    STREAM
}
