/*
 * Outcomes of testing a shot against one animated target.
 */
package com.torrafen.sharpshottrainer.interactive;

enum HitCheckReturns
{
    NoAction,
    ObjectHit,
    ObjectMissed
}
