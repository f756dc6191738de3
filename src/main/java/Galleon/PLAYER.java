/*
 * Holds the player's movement, combat and climbing state; x, y, lastX and lastY carry 8 fractional
 * bits.
 */
package Galleon;

class PLAYER {

    
    int x, y, lastX, lastY, velX, velY, facing, hasSword, hurt, attackTimer, attackReach
    ,wasInWater, atSurface, inWater, walkFrame, jumping, fallFrame, climbing, steadyFrames
    ,tileLeft, tileRight, ledgeTimer, pushTimer, lastPushTimer, ladderTile, lastHitId;

    
    PLAYER()
    {
    }
}
