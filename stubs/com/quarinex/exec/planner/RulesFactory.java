// Stands in for the Quarinex engine: a plug-in's source of planner rules.
package com.quarinex.exec.planner;

import com.quarinex.options.OptionManager;

import java.util.Collection;

import org.apache.calcite.plan.RelOptRule;

public interface RulesFactory {
  Collection<RelOptRule> getRules(PlannerPhase phase, OptionManager options);
}
