package com.lantelio.jintegra;

// Key handed to InternalInstanciator.getObj.
final class LastFragmentProbe {
}
