<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="include.xsl"/>
  <xsl:param name="xpath"/>
  <xsl:template match="/doc">
    <result xpath="{$xpath}"><xsl:apply-templates select="part/item"/></result>
  </xsl:template>
</xsl:stylesheet>
