// Stand-in for Tensura's spirit elements: the element a spirit belongs to.
package io.github.jalrovia.tensura.spirit;

public enum SpiritElement {
    FIRE
}
