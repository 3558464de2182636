// Stands in for the Quarinex engine: the planner phases that rule factories are asked for.
package com.quarinex.exec.planner;

public enum PlannerPhase {
  LOGICAL, PHYSICAL_HEP
}
