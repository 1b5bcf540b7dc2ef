/*
 * Holds one test's expected return code, its command arguments and paths, and the product, table
 * and test names used for the progress message. Every reference argument is asserted non-null, and
 * the fields are assigned only in the constructor.
 */
package com.ralnoro.oq;

import com.ralnoro.oq.api.IOutput;
import com.ralnoro.oq.util.Assert;

import java.util.List;

public class Output implements IOutput
{
	/**
	 * The expected code. OperationQualifier compares it with the rc the launch actually returned.
	 */
	private int returnCode;

	private String sysin;

	private String dataPath;

	/**
	 * Stored and returned without copying, so later edits by the caller or a consumer show
	 * through.
	 */
	private List<String> extraArgs;

	private String outputPath;

	private String product;

	private String test;

	private String tableName;

	public Output(
		String sysin,
		int returnCode,
		List<String> extraArgs,
		String dataPath,
		String outputPath,
		String product,
		String test,
		String tableName)
	{
		Assert.assertIsNotNull(sysin, "sysin");
		Assert.assertIsNotNull(extraArgs, "extraArgs");
		Assert.assertIsNotNull(dataPath, "dataPath");
		Assert.assertIsNotNull(outputPath, "outputPath");
		Assert.assertIsNotNull(product, "product");
		Assert.assertIsNotNull(test, "test");
		Assert.assertIsNotNull(tableName, "tableName");

		setSysin(sysin);
		setReturnCode(returnCode);
		setExtraArgs(extraArgs);
		setDataPath(dataPath);
		setOutputPath(outputPath);
		setProduct(product);
		setTest(test);
		setTableName(tableName);
	}

	@Override
	public String getDataPath()
	{
		return dataPath;
	}

	@Override
	public List<String> getExtraArgs()
	{
		return extraArgs;
	}

	@Override
	public String getOutputPath()
	{
		return outputPath;
	}

	private String getProduct()
	{
		return product;
	}

	@Override
	public int getReturnCode()
	{
		return returnCode;
	}

	@Override
	public String getSysin()
	{
		return sysin;
	}

	private String getTableName()
	{
		return tableName;
	}

	private String getTest()
	{
		return test;
	}

	private void setDataPath(String dataPath)
	{
		this.dataPath = dataPath;
	}

	private void setExtraArgs(List<String> extraArgs)
	{
		this.extraArgs = extraArgs;
	}

	private void setOutputPath(String outputPath)
	{
		this.outputPath = outputPath;
	}

	private void setProduct(String product)
	{
		this.product = product;
	}

	private void setReturnCode(int returnCode)
	{
		this.returnCode = returnCode;
	}

	private void setSysin(String sysin)
	{
		this.sysin = sysin;
	}

	private void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	private void setTest(String test)
	{
		this.test = test;
	}

	@Override
	public String toMessage()
	{
		String product = getProduct();
		String tableName = getTableName();
		String test = getTest();

		// Example: product "ets", table "t1" and test "basic" give "Running test ets:t1:basic...".
		String message = String.format("Running test %s:%s:%s...", product, tableName, test);

		return message;
	}
}
