package com.evvolin.kiosoft2.adapters;

/**
 * Machine status adapter; MainActivity only declares a field of this type.
 */
public class MachineStatusAdapter {
}
