/*
 * A CardStack whose constructor forwards the position, size, spacing and maxBottom values
 * unchanged. It fixes the base class's five trailing arguments at 3, 2, 2, 3 and 2 and adds no
 * behaviour of its own.
 */
package net.garvavex.solitaire.klondike;

import net.garvavex.solitaire.game.CardStack;

public class KlondikeCardStack extends CardStack {

    public KlondikeCardStack(int x,
                             int y,
                             int w,
                             int h,
                             int space,
                             int closedSpace,
                             int maxBottom) {

        super(x,
                y,
                w,
                h,
                space,
                closedSpace,
                maxBottom,
                3,
                2,
                2,
                3,
                2);
    }
}
