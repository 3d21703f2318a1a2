package MACH;

import java.util.Random;

/**
 * The game's random source: nextInt() gives any int, next() a value from 0 up, which callers mask
 * or take modulo.
 */
public class RandomSource extends Random
{

    public int next()
    {
        return next(31);
    }
}
