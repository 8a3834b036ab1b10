/*
 * A one-constant enum: values()[ordinal] fails for any ordinal other than 0.
 */
package com.priteren.titanicringtonesoffline;

/** How the player gets its audio; the PLAYER_TYPE extras send the ordinal, 0 for STREAM. */
public enum PlayerType {
    STREAM
}
