<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/SASOQ">
    <html>
      <head><title><xsl:value-of select="Test/TestName"/></title></head>
      <body>
        <h1><xsl:value-of select="Test/ProductName"/>:<xsl:value-of select="Test/TableName"/>:<xsl:value-of select="Test/TestName"/></h1>
        <table border="1">
          <tr><th>ExpectedRC</th><td><xsl:value-of select="Test/ExpectedRC"/></td></tr>
          <tr><th>ActualRC</th><td><xsl:value-of select="Test/ActualRC"/></td></tr>
          <tr><th>Status</th><td><xsl:value-of select="Test/Status"/></td></tr>
          <tr><th>Run</th><td><xsl:value-of select="Test/Run"/></td></tr>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
