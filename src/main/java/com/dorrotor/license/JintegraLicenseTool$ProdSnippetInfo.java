/*
 * Mutable holder for the five lines of one snippet, each starting empty, plus the written flag.
 * The constructor takes the tool but keeps nothing from it.
 */
package com.dorrotor.license;

/**
 * The lines of one product snippet of a license file, read by the
 * license tool.
 */
class JintegraLicenseTool$ProdSnippetInfo
{
	protected String keyLine = "";
	protected String secondLine = "";
	protected String thirdLine = "";
	protected String fourthLine = "";
	protected String endLine = "";
	// set once the snippet has been written out
	protected boolean written = false;

	protected JintegraLicenseTool$ProdSnippetInfo(JintegraLicenseTool tool)
	{
	}
}
