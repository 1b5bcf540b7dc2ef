<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/SASOQ">
    <html>
      <head><title><xsl:value-of select="Information/Description"/></title></head>
      <body>
        <h1><xsl:value-of select="Information/Description"/></h1>
        <table border="1">
          <xsl:for-each select="Information/*">
            <tr><th><xsl:value-of select="name()"/></th><td><xsl:value-of select="."/></td></tr>
          </xsl:for-each>
        </table>
        <h2>Tests</h2>
        <table border="1">
          <tr><th>ProductName</th><th>Table</th><th>TestName</th><th>Status</th></tr>
          <xsl:for-each select="Test">
            <tr>
              <td><xsl:value-of select="ProductName"/></td>
              <td><xsl:value-of select="Table"/></td>
              <td><a href="Data/{ProductName}/{TestName}.xml"><xsl:value-of select="TestName"/></a></td>
              <td><xsl:value-of select="Status"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
