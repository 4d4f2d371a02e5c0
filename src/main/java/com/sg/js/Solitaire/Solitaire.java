/*
 * Runs the solitaire page with every WebGame default left unchanged.
 */
package com.sg.js.Solitaire;

import com.gs.js.WebGame;

public class Solitaire extends WebGame {
}
