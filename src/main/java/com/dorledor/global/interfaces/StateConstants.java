package com.dorledor.global.interfaces;

/**
 * States of a GOMC walk, as kept in WALK_STATE and sent to the server
 */
public interface StateConstants {
    int NO_WALK = 0;
    int WALKING = 1;
    int PAUSED = 2;
    int FINISHED = 3;
}
