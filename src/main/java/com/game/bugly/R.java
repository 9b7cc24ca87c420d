package com.game.bugly;

public final class R
{
}
