/*
 * Runs JavaScript callbacks stored as Func records: process finds a record by function name,
 * evaluates its script in one shared engine, then invokes the function of that same name with one
 * argument.
 */
package com.lordara.eboxjava.modbus;

import com.lordara.eboxjava.entity.Func;
import com.lordara.eboxjava.service.FuncService;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.springframework.stereotype.Component;

/**
 * 解析js脚本
 */
@Component
public class JsEngineProcess {
	private ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
	private ScriptEngine scriptEngine = scriptEngineManager.getEngineByName("js");
	private FuncService funcService;

	public JsEngineProcess(FuncService funcService) {
		this.funcService = funcService;
	}

	/**
	 * 调用js
	 *
	 * 每次调用都eval一次效率太低了，或者在添加js或者函数的时候，执行一次eval
	 */
	public Object process(String name, Object val) throws ScriptException, NoSuchMethodException {
		Func func = funcService.getByFuncName(name);
		if (func != null) {
			// The script is evaluated again on every call, and definitions from earlier scripts
			// stay in the shared engine's scope.
			scriptEngine.eval(func.getJsScript());
			Invocable inv = (Invocable) scriptEngine;
			return inv.invokeFunction(name, val);
		} else {
			throw new RuntimeException("js 方法未找到");
		}
	}


}
