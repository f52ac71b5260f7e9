/*
 * Converts one int index into another through a single method.
 */
package com.valraren.gamesdk.widgets;

public interface IndexMapper {
    int map(int index);
}
