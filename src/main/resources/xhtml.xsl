<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the SAX events of TagSoup's parse into the XHTML document: copies every node. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
