/*
 * Holds one animation group's offset, its target and its per-frame velocity.
 */
package game.duke2;

final class AnimState {
    public AnimState(){

    }

    short x =0;
    short y = 0;
    short targetX = 0;
    short targetY = 0;
    short velX = 0;
    short velY = 0;
}
