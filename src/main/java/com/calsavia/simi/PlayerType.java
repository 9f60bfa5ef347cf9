/*
 * Lists the player kinds; streaming is the only one.
 */
package com.calsavia.simi;

enum PlayerType {
    STREAM
}
