/*
 * Enumerates the five panorama projection kinds, each tagged with an integer code from 0 to 4.
 */
package com.meldavex.wepano.core.projection;

/**
 * 全景图类型定义。
 */
public enum ProjectionType
{
    Equirectangular(0),

    Horizontal(1),

    Vertical(2),

    WideAngle(3),

    Fisheye(4);

    private int value;

    ProjectionType(int value)
    {
        this.value = value;
    }
}
