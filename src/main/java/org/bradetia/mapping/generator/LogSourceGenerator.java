/*
 * Overrides the listed code-building methods of the source generator with versions that log their
 * arguments and return the caller's buffer untouched, so a generation run can be traced without
 * producing any source text. Class initialisation is logged at info level and every other call at
 * debug level, so only the class-init calls show when just info output is enabled. No state is
 * kept between calls; each method depends only on its own arguments.
 */
package org.bradetia.mapping.generator;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class LogSourceGenerator extends SourceGenerator {
  private static final Logger log = Logger.getLogger(LogSourceGenerator.class);

  /**
   * codeBaseDir goes to the superclass unchanged; nothing in this class reads it.
   */
  public LogSourceGenerator(File codeBaseDir) { super(codeBaseDir); }
   
  public StringBuilder getClassInit(StringBuilder addBuffer,String className, Map mainPara,Map addPara,List throwList,boolean callSuper){
  	log.info("getClassInit "+className+", "+ mainPara+", "+addPara+", "+  throwList+", "+  callSuper);
	return addBuffer;
  }
  public StringBuilder getClassStatement(StringBuilder addBuffer, String className, String extendName){
	log.debug("getClassStatement " + className+", "+extendName);
	return addBuffer;
  }
  public StringBuilder getImportBlock(StringBuilder addBuffer,Set importSet){
	log.debug("getImportBlock " + importSet);
	return addBuffer;
  }
  public StringBuilder getParameterInit(StringBuilder addBuffer,String parameterType,String parameter,String castType, String init){
	log.debug("getParameterInit " + parameterType+", "+parameter+", "+castType+", "+init);
	return addBuffer;
  }
  
  public StringBuilder openMethode(StringBuilder addBuffer,String baseName, String addName,
			String returnType,String returnParameter,
			String mainPara,Map addPara,List throwList){
	log.debug("openMethode "+baseName+", "+ addName+", " +returnType+", "+returnParameter+", "+mainPara+", "+throwList );
	return addBuffer;
  }
  public StringBuilder closeMethode(StringBuilder addBuffer,String returnParameter,String castType){
	log.debug("closeMethode "+returnParameter+", "+castType);
	return addBuffer;
  }
  public StringBuilder callMethode(StringBuilder addBuffer,String parameterType,String parameter,String methodeInstanceName,String baseName, String addName,String mainPara,Map addPara,String castType){
	log.debug("callMethode "+parameterType+", "+ parameter+", "+  methodeInstanceName+", "+baseName+", "+addName+", "+mainPara+", "+addPara+", "+castType );
	return addBuffer;
  }
  
  public StringBuilder getAggrLoop(StringBuilder addBuffer,Class aggrType,String indexName,String indexType,String start,String end,String valueName,String valueType,StringBuilder innerOperation){
	// innerOperation is turned into text with toString(), so a null inner operation throws
	// NullPointerException here, while null in the other arguments just prints as "null".
	log.debug("getAggrLoop "+aggrType+", "+indexName+", "+indexType+", "+start+", "+end+", "+valueName+", "+valueType+"\n" +innerOperation.toString());
	return addBuffer;
  }
  public StringBuilder getCondition(StringBuilder addBuffer,StringBuilder conditionExpression,StringBuilder innerOperation){
	// Same rule as getAggrLoop: conditionExpression may be null, innerOperation may not.
	log.debug("getCondition " + conditionExpression+"\n "+innerOperation.toString());
	return addBuffer;
  }
}
