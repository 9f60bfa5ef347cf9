package com.calsavia.simi;

/** Type of the screen's cache observer field; nothing observes yet. */
class CacheObserver {
}
