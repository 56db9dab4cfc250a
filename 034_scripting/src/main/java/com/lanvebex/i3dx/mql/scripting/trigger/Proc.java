package com.lanvebex.i3dx.mql.scripting.trigger;

import com.lanvebex.i3dx.util.ToolBox;

import org.slf4j.ext.XLogger;

/**
 * Merely a wrapper to give a logger to scripts
 */
public class Proc {

  private final XLogger _logger;

  /**
   * The logger is keyed by script name and the value passed as hash, which is the script version
   * from the trigger.
   */
  public Proc(String name, String hash) {
    this._logger = ToolBox.getLogger(name, hash);
  }


  public void log(String level, String message) {
    ToolBox.log(this._logger, level, message);
  }

}
