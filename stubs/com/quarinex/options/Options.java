// Stands in for the Quarinex engine: marks a class that declares options.
package com.quarinex.options;

public @interface Options {
}
